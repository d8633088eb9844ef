package com.ixdezo.api.plugins.dialect;

/**
 * A single abstract method, so listeners can be written as lambdas.
 */
@FunctionalInterface
public interface IActivityListener {

    /**
     * Activity codes passed as the first argument of onActivity.
     */
    public static final int ACTIVITY_SAVE =1;
    public static final int ACTIVITY_DELETE =2;
    public static final int ACTIVITY_MODIFICATION =3;
	
	/**
	 * Handle activity by other components. For example, when a column changes,
	 * type definition in other columns might have changed, so the related editors needs to be updated
	 * accordingly.
	 * 
	 * @param activity, the activity type
	 * @param source, the editor/plugin that generated the activity 
	 * @see #ACTIVITY_MODIFICATION
	 * @see #ACTIVITY_DELETE
	 * @see #ACTIVITY_SAVE
	 */
	public void onActivity(int activity, Object source);
	
}
