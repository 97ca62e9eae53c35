package app.ui;

/**
 * Delayed drawer selection; run hands it to the UI thread; position is a menu item id.
 */
class SelectTask
		implements Runnable
	{
	final DrawerActivity drawer;
	final int position;
	final boolean notifyListener;

	SelectTask(DrawerActivity drawerActivity, int position, boolean notifyListener)
		{
		this.drawer = drawerActivity;
		this.position = position;
		this.notifyListener = notifyListener;
		}

	@Override
	public void run() { this.drawer.runOnUiThread(new UiUpdater(this)); }
	}

// EOF
