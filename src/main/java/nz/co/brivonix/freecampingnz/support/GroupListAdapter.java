/*
 * Flattens sectioned data into the single position list a ListView expects: each non-empty section
 * takes one header position followed by its rows, and empty sections take none. Subclasses supply
 * the counts and views through the four protected hooks. getView, getItemViewType and isEnabled
 * map a position back to a section and row with getIndexPath.
 */
package nz.co.brivonix.freecampingnz.support;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class GroupListAdapter extends BaseAdapter {

	/**
	 * Row -1 marks a section header; otherwise row is zero-based within the section.
	 */
	public class IndexPath
	{
		int m_row;
		int m_section;
		
		public IndexPath(int row, int section)
		{
			m_row = row;
			m_section = section;
		}
		
		public IndexPath(int section)
		{
			m_row = -1;
			m_section = section;
		}
		
		public boolean isSectionIndex()
		{
			return m_row == -1;
		}
		
		public int getRow()
		{
			return m_row;
		}
		
		public int getSection()
		{
			return m_section;
		}
	}
	
	
	/**
	 * Example: sections with 2 and 3 rows give (2+1)+(3+1) = 7 positions.
	 */
	@Override
	public int getCount()
	{
		int count = 0;
		int sectionsCount = getSectionsCount();
		
		for (int i = 0; i < sectionsCount; ++i)
		{
			int rowsCount = getRowsCountInSection(i);
			
			if (rowsCount > 0)
				count += rowsCount + 1;
		}
		
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Type 0 is a header and type 1 a cell, so the ListView only hands each hook a recycled
		// view of its own kind.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		IndexPath indexPath = getIndexPath(position);

		return indexPath.isSectionIndex() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IndexPath indexPath = getIndexPath(position);

		View v = null;

		if (indexPath.isSectionIndex())
		{
			v = getListViewHeader(indexPath.getSection(), convertView, parent);
		} else
		{
			v = getListViewCell(indexPath.getSection(), indexPath.getRow(), convertView, parent);
		}

		return v;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		IndexPath indexPath = getIndexPath(position);

		// Headers cannot be selected or clicked.
		return !indexPath.isSectionIndex();
	}
	
	protected int getSectionsCount()
	{
	    return 0;	
	}
	
	protected int getRowsCountInSection(int section)
	{
		return 0;
	}
	
	protected View getListViewCell(int section, int row, View reusableCell, ViewGroup parent)
	{
		return null;
	}
	
	protected View getListViewHeader(int section, View reusableHeader, ViewGroup parent)
	{
		return null;
	}
	
	public IndexPath getIndexPathForItem(int item)
	{
		return getIndexPath(item);
	}
	
	/**
	 * Example with sections of 2 and 3 rows: position 3 passes section 0 (new_row 0, so section
	 * becomes 1). Section 1 then gives 0-4, which is negative, so the result is row -1, the header
	 * of section 1. Position 4 leaves row 1 after section 0 and gives row 0 of section 1.
	 */
	public IndexPath getIndexPath(int position)
	{
		int sectionsCount = getSectionsCount();
		
		int row = position, new_row;
		int section  = 0;
		
		// Each section takes one header position plus its rows
		for (int i = 0; i < sectionsCount; ++i)
		{
			// Empty sections get no header, as in getCount, so they take no positions.
			int rowsCount = getRowsCountInSection(i);
			
			new_row = rowsCount > 0 ? row - rowsCount - 1 : row;
			
			if (new_row < 0)
				break;
			else
			{
				section = i + 1;
				row = new_row;
			}
		}
	
		// The leftover count treats the header as 0, so subtracting one makes the header -1 and
		// the first row 0.
		return new IndexPath(row - 1, section);
	}
}
