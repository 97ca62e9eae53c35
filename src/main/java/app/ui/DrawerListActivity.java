/*
 * Drawer activity that applies the current theme before creation, places any content view inside a
 * shared drawer layout, and hooks a list with id android.R.id.list up for item clicks. When
 * drawerEnabled is false, the drawer is locked closed and the toolbar's navigation icon acts as
 * back; when it is true, back switches to restartClass. On return from another activity, a changed
 * theme restarts this one with its saved state, which onCreate reads back from the intent.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.belberia.traveltickets.R;

public abstract class DrawerListActivity extends DrawerActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
	{
	protected ThemeState themeState = new ThemeState();
	/**
	 * Read by setupViews, so it must be set before setContentView to take effect.
	 */
	public boolean drawerEnabled = false;
	protected AbsListView listView = null;
	/**
	 * Static, so one target is shared by every instance; when it is null, back skips the switch.
	 */
	public static Class<?> restartClass = null;

	protected boolean switchActivity(Activity src, Class<?> dest)
		{
		if (dest == null || src == null) return false;
		// Only the last dot-separated part of each name is compared. For dest app.ui.MainActivity
		// this gives MainActivity; a local class name ui.MainActivity also gives MainActivity, so
		// no switch happens and false is returned.
		String[] split = dest.getName().split("\\.");
		String newActivity = split[split.length - 1];
		split = src.getLocalClassName().split("\\.");
		// already showing the target activity
		if (newActivity.equals(split[split.length - 1])) return false;
		Intent intent = new Intent(src, dest);
		putDrawerState(intent);
		// Together with overridePendingTransition(0, 0) the switch shows no transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// State is saved into a fresh bundle passed as the options argument, and the source is
		// finished after the launch.
		Bundle savedState = new Bundle();
		onSaveInstanceState(savedState);
		src.startActivity(intent, savedState);
		src.overridePendingTransition(0, 0);

		src.finish();
		return true;
		}

	@Override
	protected boolean handleBack()
		{
		// Steps run in order: close the drawer, switch to restartClass, ask the subclass hook,
		// then take the default back. A false result from switchActivity lets the next step run.
		if (closeDrawer()) return true;
		if (drawerEnabled && switchActivity(this, restartClass)) return true;
		if (interceptBack()) return true;
		return super.handleBack();
		}

	protected boolean interceptBack() { return false; }

	@Override
	protected void setupViews()
		{
		super.setupViews();
		// Both edges are locked closed, and the toolbar's up button and menu items are routed by
		// hand to handleBack and onOptionsItemSelected.
		if (!drawerEnabled)
			{
			if (drawerLayout != null)
				{
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
				}
			if (toolbar != null)
				{
				if (toolbar != null)
					{
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					}
				toolbar.setNavigationOnClickListener(new View.OnClickListener()
					{
					@Override
					public void onClick(View v) { handleBack(); }
					});
				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
					{
					@Override
					public boolean onMenuItemClick(MenuItem item)
						{
						return DrawerListActivity.this.onOptionsItemSelected(item);
						}
					});
				}
			}
		}

	/**
	 * Request and result codes are ignored; every return re-checks the theme.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { recreateForTheme(); }

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		// The theme must be set before super.onCreate builds any views. With no saved state, a
		// bundle left by ThemeHelper.restartWithState stands in for it.
		ThemeHelper.applyTheme(this, themeState);
		Intent intent = getIntent();
		if (savedInstanceState == null && intent.hasExtra(ThemeHelper.THEME_BUNDLE_KEY)) savedInstanceState = intent.getBundleExtra(ThemeHelper.THEME_BUNDLE_KEY);
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which subclasses call after
		// this.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);
		}

	protected boolean recreateForTheme()
		{
		boolean changed = ThemeHelper.applyThemeIfChanged(this, themeState);
		if (changed)
			{
			Bundle savedState = new Bundle();
			onSaveInstanceState(savedState);
			Log.d("Theme", "restart for theme");
			ThemeHelper.restartWithState(this, savedState, null);
			}
		// Runs whether or not the theme changed.
		invalidateOptionsMenu();
		return changed;
		}

	@Override
	public void setContentView(int layoutResId) { setContentView(View.inflate(this, layoutResId, null)); }

	@Override
	public void setContentView(View view)
		{
		// Loading the drawer layout goes through DrawerActivity.setContentView(int), which runs
		// setupViews; the given view then fills single_frame.
		super.setContentView(R.layout.activity_navigation_drawer);
		FrameLayout frame = (FrameLayout) findViewById(R.id.single_frame);
		if (frame != null)
			{
			frame.removeAllViews();
			frame.addView(view);
			}
		View list = findViewById(android.R.id.list);
		if (list instanceof AbsListView)
			{
			listView = (AbsListView) list;
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setEmptyView(findViewById(android.R.id.empty));
			}
		}

	/**
	 * The layout params are dropped.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) { setContentView(view); }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { return false; }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
	}

// EOF
