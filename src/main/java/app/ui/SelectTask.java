package app.ui;

/**
 * Delayed drawer selection; run hands it to the UI thread; itemId is a menu item id.
 */
class SelectTask
		implements Runnable
	{
	final DrawerActivity drawer;
	final int itemId;
	final boolean notifyListener;

	SelectTask(DrawerActivity drawerActivity, int itemId, boolean notifyListener)
		{
		this.drawer = drawerActivity;
		this.itemId = itemId;
		this.notifyListener = notifyListener;
		}

	@Override
	public void run() { this.drawer.runOnUiThread(new UiUpdater(this)); }
	}

// EOF
