/*
 * Declares eight calls a tab fragment implements; two return booleans.
 */
package fr.melrenia.appmobilecommuns;

public interface ITabFragment
{
	void pauseTab();
	void wakenTab();
	void reloadMe();
	void cancelMe();

	void doLoadMe();
	boolean isLoading();

	boolean canGoBack();
	void goBack();
}
