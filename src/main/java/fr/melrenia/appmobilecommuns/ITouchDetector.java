/*
 * Declares two no-argument touch callbacks that an implementer must supply.
 */
package fr.melrenia.appmobilecommuns;

public interface ITouchDetector {

	public void onTouchTap();
	public void onTouchOut();
}
