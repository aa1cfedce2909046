/*
 * Shows a title-less, non-cancelable progress dialog built from R.layout.progress_dialog, in
 * spinner or horizontal style chosen once in the constructor. init stores the matching bar in
 * visibleProgressBar, and the getters and setters then work on that bar. setMax and setProgress
 * also keep the current, total and percentage labels in step with it.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.storage.StorageManager;

public class ProgressDialog extends Dialog
{

	TextView percentageValueTextView;
	TextView currentValueTextView;
	TextView totalValueTextView;

	ProgressBar visibleProgressBar;

	/**
	 * Expected to be STYLE_SPINNER or STYLE_HORIZONTAL; read only by init.
	 */
	int progresDialogStyle;
	ProgressBar progressBarHorizontal;
	ProgressBar progressBarSpinner;
	LinearLayout valuesHolderLinearLayout;
	LinearLayout horizontalLayout;
	TextView progressMessage;
	String message;
	public static final int STYLE_SPINNER = 0;
	public static final int STYLE_HORIZONTAL = 1;

	public ProgressDialog(Context context, int progresDialogStyle)
	{
		super(context);
		this.progresDialogStyle = progresDialogStyle;

		init();
	}

	private void init()
	{

		// Must come before setContentView, as Android requires window features to be requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Rect displayRectangle = new Rect();
		// Sizes come from the window of the activity held by StorageManager, not from the
		// constructor's context, so StorageManager's context must be an Activity.
		Window window = ((Activity)StorageManager.getInstance().getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		LayoutInflater inflater = (LayoutInflater)StorageManager.getInstance().getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.progress_dialog, null);

		// Minimum size is 85% of the visible frame's width and 10% of its height: a 1080 by 1920
		// frame gives at least 918 by 192 pixels.
		contentView.setMinimumWidth((int)(displayRectangle.width() * 0.85f));
		contentView.setMinimumHeight((int)(displayRectangle.height() * 0.1f));
		setContentView(contentView);
		horizontalLayout = (LinearLayout)findViewById(R.id.horizontalLayout);
		progressBarHorizontal = (ProgressBar)findViewById(R.id.progressBarHorizontal);
		progressBarSpinner = (ProgressBar)findViewById(R.id.progressBarSpinner);
		valuesHolderLinearLayout = (LinearLayout)findViewById(R.id.valuesHolder);
		progressMessage = (TextView)findViewById(R.id.progressMessage);
		percentageValueTextView = (TextView)findViewById(R.id.percentageValue);
		currentValueTextView = (TextView)findViewById(R.id.currentValue);
		totalValueTextView = (TextView)findViewById(R.id.totalValue);
		setCancelable(false);

		// Only these two cases set visibleProgressBar, which every progress method dereferences,
		// so the style must be one of them.
		switch(progresDialogStyle)
		{

			case STYLE_SPINNER :
				horizontalLayout.setVisibility(View.GONE);
				progressBarSpinner.setVisibility(View.VISIBLE);
				visibleProgressBar = progressBarSpinner;
				break;

			case STYLE_HORIZONTAL:
				horizontalLayout.setVisibility(View.VISIBLE);
				progressBarSpinner.setVisibility(View.GONE);
				visibleProgressBar = progressBarHorizontal;
				percentageValueTextView.setText("0%");
				currentValueTextView.setText("0");
				totalValueTextView.setText("0");
				break;
		}
	}

	public int getMax()
	{
		return visibleProgressBar.getMax();
	}

	public int getProgress()
	{
		return visibleProgressBar.getProgress();
	}

	/**
	 * Reveals the button area and wires its single button; a later call replaces the text and
	 * listener.
	 */
	public void setButton(String text, View.OnClickListener listener)
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.progressBarButtonHolder);
		linearLayout.setVisibility(View.VISIBLE);
		Button button = (Button)findViewById(R.id.progressBarButton);
		button.setText(text);
		button.setOnClickListener(listener);
	}

	/**
	 * Hides the numeric values when turning indeterminate on; turning it off does not show them
	 * again.
	 */
	public void setIndeterminate(boolean x)
	{
		if(x) valuesHolderLinearLayout.setVisibility(View.GONE);
		visibleProgressBar.setIndeterminate(x);
	}

	public void setMax(int max)
	{
		totalValueTextView.setText(Integer.toString(max));
		visibleProgressBar.setMax(max);
	}

	public void setMessage(String message)
	{
		this.message = message;
		progressMessage.setText(message);
	}

	/**
	 * The current label shows the raw argument, while the percentage uses the bar's stored
	 * progress, which ProgressBar clamps into its range. Casting to int rounds down: 37 of 150
	 * gives 24.66, shown as 24%. A max of 0 shows 0%.
	 */
	public void setProgress(int progress)
	{

		currentValueTextView.setText(Integer.toString(progress));

		visibleProgressBar.setProgress(progress);

		int percentage = 0;
		if(visibleProgressBar.getMax() != 0 && visibleProgressBar.getMax() >= visibleProgressBar.getProgress())
		{
			percentage = (int)(((double)visibleProgressBar.getProgress() / (double)visibleProgressBar
					.getMax()) * 100);
		}

		percentageValueTextView.setText(percentage + "%");

	}
}
