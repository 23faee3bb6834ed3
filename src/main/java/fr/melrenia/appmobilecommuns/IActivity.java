/*
 * Declares five calls an implementing activity must provide, two returning booleans.
 */
package fr.melrenia.appmobilecommuns;

public interface IActivity {
	void forgetMe();
	void reloadMe();
	void breathMe();

	boolean finishMe();

	boolean isLiving();
}
