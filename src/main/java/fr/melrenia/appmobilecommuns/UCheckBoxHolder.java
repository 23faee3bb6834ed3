package fr.melrenia.appmobilecommuns;

/**
 * Wraps one UCheckBoxEnabler; the no-arg constructor leaves it null.
 */
public class UCheckBoxHolder extends USwitchHolder
{
	public UCheckBoxHolder()
	{
		super();
	}
	
	public UCheckBoxHolder(UCheckBoxEnabler checkBoxEnabler)
	{
		super(checkBoxEnabler);
	}
	
	public UCheckBoxEnabler getCheckBoxEnabler()
	{
		return (UCheckBoxEnabler)getSwitchEnabler();
	}
}
