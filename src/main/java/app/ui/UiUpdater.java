/*
 * Applies a selection posted by SelectTask on the UI thread. An id of 0 keeps the current
 * selectedId, while a different id moves the current one into previousId. The matching drawer menu
 * item is then checked, and onDrawerItemSelected runs only when notifyListener is set. An id
 * absent from the menu still updates the ids.
 */
package app.ui;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;

class UiUpdater
		implements Runnable
	{
	final SelectTask task;

	UiUpdater(SelectTask task)
		{
		this.task = task;
		}

	@Override
	public void run()
		{
		SelectTask select = this.task;

		DrawerActivity drawer = select.drawer;
		int itemId = select.itemId;
		boolean notifyListener = select.notifyListener;

		if (itemId == 0) itemId = drawer.selectedId;
		if (itemId != drawer.selectedId)
			{
			drawer.previousId = drawer.selectedId;
			drawer.selectedId = itemId;
			}
		NavigationView navigationView = drawer.navigationView;
		if (navigationView != null)
			{
			Menu menu = navigationView.getMenu();
			if (menu != null && menu.size() > 0)
				{
				MenuItem menuItem = menu.findItem(itemId);
				if (menuItem != null)
					{
					menuItem.setChecked(true);
					if (notifyListener) drawer.onDrawerItemSelected(menuItem);
					}
				}
			}
		}
	}
