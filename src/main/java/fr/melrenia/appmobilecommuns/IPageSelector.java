/*
 * Declares four callbacks, each receiving an int page position.
 */
package fr.melrenia.appmobilecommuns;

public interface IPageSelector
{
	void onPageChanged(int nPos);
	void onPageSingleTapped(int nPos);
	void onPageDoubleTapped(int nPos);
	void onPageSwiped(int nPos);
}
