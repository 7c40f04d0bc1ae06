/*
 * Contract for a progress display: set a maximum, move the position, and show, query or close the
 * display.
 */
package cz.valsanix.gui;

public interface IProgress
{
	public abstract void setMax(int max);
	
	public abstract void setPos(int pos);

	public abstract void stepIt(int step);
	
	public abstract boolean isProgressShown();

	public abstract void showProgress();
	
	public abstract void closeProgress();
}
