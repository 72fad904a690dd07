/*
 * Supplies the rows of a year picker list: 99 rows, newest first, each labelled with a year
 * counted back from the current calendar year. The row whose year equals the chosen year gets the
 * selected colour and a bold font, and every other row gets the unselected colour and a medium
 * font. getView reuses recycled rows through a holder kept in the view's tag, and the holder
 * applies the text and styling.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvator.bfglib.R;

import java.util.Calendar;

/*
bfg Year picker list view adapter.
*/
public class bfgYearPickerListViewAdapter extends ArrayAdapter<String>
{
	// Statics
	private static final int BFG_YEAR_RANGE = 99;
	public static final float BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE = 21;

	// Constants
	private final Context mContext;
	private final int mCurrentYear;
	private final int mSelectedYear;

	public bfgYearPickerListViewAdapter(Context context, int selectedYear)
	{
		// The array of 99 null strings only sets the row count for the base adapter, because
		// getView builds each label from its position rather than from the items.
		super(context, R.layout.bfg_year_picker_item, new String[BFG_YEAR_RANGE]);

		mContext = context;
		// Read once at construction, so every row counts back from the year in effect when the
		// adapter was made.
		mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
		mSelectedYear = selectedYear;
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
	{
		View view = convertView;

		// With a current year Y, position 0 shows Y and position 98 shows Y - 98, so the list
		// spans 99 years.
		int year = mCurrentYear - position;

		// Setup the view item.
		YearLabelItem item;
		if(view == null)
		{
			// Inflate the view.
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the list adds the returned row to the parent itself.
			view = inflater.inflate(R.layout.bfg_year_picker_item, parent, false);

			// Get the label view item.
			TextView yearLabel = (TextView)view.findViewById(R.id.year_label);

			// Set the label item on the view.
			item = new YearLabelItem(mContext, yearLabel);
			// Storing the holder in the tag lets recycled rows skip the findViewById lookup.
			view.setTag(item);
		}
		else
		{
			// Get the view item from the view's tag.
			item = (YearLabelItem)view.getTag();
		}

		// Set the label values.
		item.setText(Integer.toString(year));
		// Styling is applied on every bind and not only at inflation, because a recycled row may
		// still carry the selected style from another year. A selected year outside the 99-year
		// span highlights no row.
		item.setSelected((mSelectedYear == year));

		return view;
	}

	private class YearLabelItem
	{
		final Context mContext;
		final TextView yearLabel;

		private static final String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";
		private static final String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";

		public YearLabelItem(Context context, TextView label)
		{
			mContext = context;
			yearLabel = label;
		}

		public void setSelected(boolean selected)
		{
			if(selected)
			{
				// For selected items, set the selected color and font.
				yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selected_year_label));
				Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), BFG_BOLD_FONT_FILE_PATH);
				yearLabel.setTypeface(typeface);
			}
			else
			{
				// For default items, set the default color and font.
				yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.unselected_year_label));
				Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
				yearLabel.setTypeface(typeface);
			}
		}

		public void setText(String text)
		{
			yearLabel.setText(text);
		}
	}
}
