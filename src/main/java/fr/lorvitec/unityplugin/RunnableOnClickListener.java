/*
 * Forwards a View click to a Runnable, first setting m_Parameters to the clicked view at index 1;
 * without a Runnable, clicks are ignored.
 */
package fr.lorvitec.unityplugin;

import android.view.View;

public class RunnableOnClickListener implements android.view.View.OnClickListener 
{
	private Runnable m_RunClick;
	public Object[] m_Parameters;
	
	@Override
	public void onClick(View v)
	{
		if(m_RunClick != null) 
		{
			m_Parameters = new Object[] { null, v };
			m_RunClick.run();
		}
	}
	public void setRunClick(Runnable run) { m_RunClick=run; } 
}
