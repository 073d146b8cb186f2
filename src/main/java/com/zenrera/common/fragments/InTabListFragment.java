/*
 * Loads a list's cursor off the main thread and hands it to the subclass's adapter. On each resume
 * with no load running, and on reload, a LoadTask clears the adapter and calls onLoadCursor in the
 * background. Back on the handler's thread it calls onCursorLoaded and swaps the cursor in. Any
 * cursor the adapter does not end up holding is closed. Pausing cancels a running load only when
 * load-on-resume is on.
 */
package com.zenrera.common.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;

public abstract class InTabListFragment extends InTabFragment {
    private LoadTask mTask = null;
    private boolean  mLoadOnResume = true;
    /**
     * Bound to the looper of the thread that creates the fragment; its posts carry adapter changes
     * back from the worker.
     */
    private Handler  mHandler = new Handler();
	
    protected abstract SimpleCursorAdapter getAdapter();
    protected abstract Cursor onLoadCursor();
    protected void onCursorLoaded(Cursor cursor) {
    }
    
    protected void reload() {
        startLoad();
    }
    protected void setLoadOnResume(boolean load) {
    	mLoadOnResume = load;
    }
    protected boolean getLoadOnResume() {
    	return mLoadOnResume;
    }
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if(mLoadOnResume && mTask == null) {
	        startLoad();
    	}
    }
    @Override
    public void onPause() {
    	super.onPause();

    	// With load-on-resume off, a running load keeps going through the pause.
    	if(mLoadOnResume && mTask != null) {
			mTask.cancel(false);
			mTask = null;
    	}
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Priority 3 is below Thread.NORM_PRIORITY (5), so loading yields to the interface
            // thread.
            Thread.currentThread().setPriority(3);
            
            final SimpleCursorAdapter adapter = getAdapter();
            if(adapter != null) {
                mHandler.post(new Runnable() {
                	public void run() {
                		// Clears the list while the new cursor loads; changeCursor also closes the
                		// old cursor.
                		adapter.changeCursor(null);
                }});
                if(!isCancelled()) {
                	final Cursor c = onLoadCursor();
                    if(!isCancelled()) {
                        if(c != null)
                        	c.getCount();    // force loading
                        if(!isCancelled()) {
                			mHandler.post(new Runnable() {
								@Override
								public void run() {
		    		                // Checked again on this thread because onPause may cancel the
		    		                // task after the post.
		    		                if(!isCancelled()) {
		    		                	onCursorLoaded(c);
			    		                
		    		                	mTask = null; // no canceling anymore
		    		                    
		    		                	if(!isCancelled()) {
			    		                    Activity activity = getActivity();
			    		                    // The cursor is handed over only while the fragment is
			    		                    // still attached to an activity.
			    		                    if(activity != null && c != null) 
			    		                    	adapter.changeCursor(c);    	
			    		                 }
		    		                }
		    		                // a cursor the adapter did not take is closed here
		    		                if(c != null && adapter.getCursor() != c)
		    		                	c.close();
								}
                			});
                        } else if(c != null)
                        	c.close();
                    } else if(c != null)
                    	c.close();
                }
            }
			return null;
		}
    }
    private void startLoad() {
        // The old task is asked to stop without interruption; its isCancelled checks then make it
        // close any cursor it loaded.
        if (mTask != null)
        	mTask.cancel(false);
        mTask = new LoadTask();
        mTask.execute();
    }
 }
