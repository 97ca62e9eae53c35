/*
 * Base activity that wires up a toolbar, a navigation drawer and its toggle, and remembers the
 * selected and previous drawer item ids. setContentView runs setupViews, which looks up the views
 * and, if an id was restored, reselects it after a short delay through SelectTask and then
 * UiUpdater on the UI thread. The two ids survive recreation in saved-state bundles and travel to
 * started activities as intent extras under the same keys. Back presses and the home button go to
 * handleBack, which closes an open drawer before falling back to default behaviour.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.belberia.traveltickets.R;

public abstract class DrawerActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener
	{
	protected ActionBarDrawerToggle drawerToggle;
	/**
	 * 0 means no item is selected; UiUpdater treats an id of 0 as keeping the current selection.
	 */
	protected int selectedId = 0;
	protected int previousId = 0;
	protected Toolbar toolbar;
	protected NavigationView navigationView;
	protected DrawerLayout drawerLayout;
	/**
	 * Built with the looper of the thread that creates the activity, which is the main thread, so
	 * posted tasks run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();
	private boolean backKeyDown = false;

	static void logDebug(String tag, String message)
		{
		Log.d(tag, message);
		}

	protected abstract void onDrawerItemSelected(MenuItem menuItem);

	/**
	 * Posts the selection 100 ms later. doCallback decides whether onDrawerItemSelected runs once
	 * the menu item is checked.
	 */
	@SuppressLint("MethodNotUsed")
	protected void selectItemDelayed(final int drawerItemId, final boolean doCallback)
		{
		handler.postDelayed(new SelectTask(this, drawerItemId, doCallback), 100L);
		}

	/** Saves the drawer selection into the given bundle. */
	protected void saveDrawerState(Bundle savedInstanceState)
		{
		// A null bundle is skipped, which covers startActivity being given null options.
		if (savedInstanceState == null) return;

		savedInstanceState.putInt("DRAWER_SELECTED_ID", selectedId);
		savedInstanceState.putInt("DRAWER_PREVIOUS_ID", previousId);
		}

	protected boolean closeDrawer()
		{
		if ((drawerLayout != null) && (drawerLayout.isDrawerOpen(GravityCompat.START)))
			{
			drawerLayout.closeDrawer(GravityCompat.START);
			return true;
			}
		return false;
		}

	/**
	 * Returns true only when it closed the drawer. Otherwise it calls the base onBackPressed
	 * directly, so a subclass override of onBackPressed is not reached from here.
	 */
	protected boolean handleBack()
		{
		if (closeDrawer()) return true;
		super.onBackPressed();
		return false;
		}

	/**
	 * UiUpdater swaps the pair: with selectedId 5 and previousId 3, afterwards selectedId is 3 and
	 * previousId is 5. With previousId 0, the current item is just checked again.
	 */
	@SuppressLint("MethodNotUsed")
	public void selectPrevious() { selectItemDelayed(previousId, false); }

	protected void setupViews()
		{
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.main_drawer);

		if (toolbar != null)
			{
			setSupportActionBar(toolbar);
			// setSupportActionBar on the line before makes getSupportActionBar non-null here.
			getSupportActionBar().setElevation(0.0f);
			}

		if (navigationView != null) navigationView.setNavigationItemSelectedListener(this);

		// The toggle needs both the drawer and the toolbar; syncState matches the toolbar icon to
		// whether the drawer is open.
		if ((drawerLayout != null) && (toolbar != null))
			{
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			if (drawerToggle != null)
				{
				if (drawerLayout != null)
					{
					drawerLayout.addDrawerListener(drawerToggle);
					drawerToggle.syncState();
					}
				}
			}
		// Reselects a restored id without calling onDrawerItemSelected.
		if (selectedId != 0) selectItemDelayed(selectedId, false);
		}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
		{
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		// Restored before super.onCreate, so the ids are already set when a subclass later calls
		// setContentView and setupViews reselects them.
		restoreDrawerState(savedInstanceState);
		super.onCreate(savedInstanceState);
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		// Only the latest key-down counts; pressing any other key clears the flag.
		backKeyDown = keyCode == KeyEvent.KEYCODE_BACK;
		return super.onKeyDown(keyCode, event);
		}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
		{
		// handleBack has taken the back press, whatever it returns, so the superclass does not run it again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.backKeyDown)) { handleBack(); return true; }
		// A back key-up with no matching key-down, and any other key, falls through to the
		// superclass.
		backKeyDown = false;
		return super.onKeyUp(keyCode, event);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// The home/up button is handled exactly like a back press.
		if (item.getItemId() == android.R.id.home)
			{
			handleBack();
			return true;
			}
		return super.onOptionsItemSelected(item);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		// Runs again after onCreate and re-reads the intent extras too, so those still win over
		// the bundle.
		restoreDrawerState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		saveDrawerState(outState);
		super.onSaveInstanceState(outState);
		}

	@Override
	public void setContentView(int layoutResID)
		{
		// The delegate inflates the layout before setupViews runs, so the views exist when it
		// looks them up; a subclass override of setupViews runs here.
		getDelegate().setContentView(layoutResID);
		setupViews();
		}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem)
		{
		// The ids shift before the drawer closes and before the subclass hook runs, so
		// onDrawerItemSelected already sees the new selectedId. Returning true keeps the item
		// shown as selected.
		menuItem.setChecked(true);
		previousId = selectedId;
		selectedId = menuItem.getItemId();
		if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
		onDrawerItemSelected(menuItem);
		return true;
		}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)
		{
		restoreDrawerState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
		{
		saveDrawerState(outState);
		super.onSaveInstanceState(outState, outPersistentState);
		}

	@Override
	public void startActivity(Intent intent, Bundle options)
		{
		// The ids go into the intent extras and, when options is not null, into the options bundle
		// as well.
		putDrawerState(intent);
		saveDrawerState(options);
		super.startActivity(intent, options);
		}

	@Override
	public void startActivity(Intent intent)
		{
		putDrawerState(intent);
		super.startActivity(intent);
		}

	protected void putDrawerState(Intent intent)
		{
		if (intent == null) return;

		intent.putExtra("DRAWER_SELECTED_ID", selectedId);
		intent.putExtra("DRAWER_PREVIOUS_ID", previousId);
		}

	/** config or activity restore. */
	protected void restoreDrawerState(Bundle savedInstanceState)
		{
		if (savedInstanceState != null)
			{
			// Missing keys give 0, meaning no selection.
			selectedId = savedInstanceState.getInt("DRAWER_SELECTED_ID", 0);
			previousId = savedInstanceState.getInt("DRAWER_PREVIOUS_ID", 0);
			}
		// Intent extras are read last, so an extra the intent holds replaces the bundle's value;
		// a missing extra keeps it.
		Intent intent = getIntent();
		if (intent != null)
			{
			selectedId = intent.getIntExtra("DRAWER_SELECTED_ID", selectedId);
			previousId = intent.getIntExtra("DRAWER_PREVIOUS_ID", previousId);
			}
		}
	}
