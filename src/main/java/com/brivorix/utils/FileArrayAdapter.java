/*
 * Abstract list adapter that shows an array of File objects and reuses row views. getView calls
 * newView only when no recycled view is passed, then always calls bindView. A null array is shown
 * as an empty list.
 */
package com.brivorix.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;

public abstract class FileArrayAdapter extends BaseAdapter {

	protected File[] mFiles = null;

	public FileArrayAdapter(File[] files)
	{
		mFiles = files;
	}

	/**
	 * Must fill the given view, new or recycled, entirely from the file at position.
	 */
	public abstract void bindView(int position, View view);

	public abstract View newView(ViewGroup parent);
	
	@Override
	public long getItemId(final int position)
	{
		// The position serves as the id, so ids follow array order and change when changeFiles
		// reorders the files.
		return position;
	}

	@Override
	public int getCount()
	{
		return (mFiles == null ? 0 : mFiles.length);
	}

	@Override
	public File getItem(final int position)
	{
		// A position outside the array throws ArrayIndexOutOfBoundsException.
		return (mFiles == null ? null : mFiles[position]);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View view;
		if(convertView == null)
		{
			view = newView(parent);
		}
		else
		{
			view = convertView;
		}
		bindView(position, view);
		return view;
	}
	
	/**
	 * Swaps the array and notifies observers so the list redraws with the new files.
	 */
	public void changeFiles(final File[] files)
	{
		mFiles = files;
		notifyDataSetChanged();
	}
}
