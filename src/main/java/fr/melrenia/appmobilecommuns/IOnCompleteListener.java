/*
 * Listener interface with two no-argument callbacks that return nothing.
 */
package fr.melrenia.appmobilecommuns;

public interface IOnCompleteListener 
{
	public void onStarting();
	public void onComplete();
}
