/*
 * Declares an annotation with no elements; without @Retention it is not kept at runtime.
 */
package fr.lorvitec.annotation;

public @interface UnityMessage
{

}
