package com.daltator.wififree.db;

/**
 * Implemented by components that must react when the default hotspot data is replaced.
 */
public interface GOWEXDDBBListener
{
	/**
	 * The database tables have been modified (they have been dropped and
	 * re-created) 
	 */
	public abstract void notifyDefaultHotspotsChanged();
}
