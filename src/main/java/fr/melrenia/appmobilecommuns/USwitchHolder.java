/*
 * Carries one USwitchEnabler fixed at construction; the no-argument form holds null.
 */
package fr.melrenia.appmobilecommuns;

public class USwitchHolder
{
	private USwitchEnabler m_switchEnabler;
	
	public USwitchHolder()
	{
		m_switchEnabler = null;
	}
	
	public USwitchHolder(USwitchEnabler switchEnabler)
	{
		m_switchEnabler = switchEnabler;
	}
	
	public USwitchEnabler getSwitchEnabler()
	{
		return m_switchEnabler;
	}
}
