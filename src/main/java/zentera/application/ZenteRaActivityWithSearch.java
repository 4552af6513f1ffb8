/*
 * Base for activities with a search action view in the action bar. onCreateOptionsMenu connects
 * the menu's search item to the system SearchManager, registers this class for query-text and
 * dismiss callbacks, and recolors the platform search plate and close button. A back press or a
 * search dismissal collapses the action view first. Subclasses supply the query-text callbacks and
 * read the current text through getSearchQuery. onBackPressed and onDismiss dereference
 * searchMenuItem, so they rely on onCreateOptionsMenu having run.
 */
package zentera.application;

import android.app.SearchManager;
import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import zentera.application.utilis.Log;

public abstract class ZenteRaActivityWithSearch extends ZenteRaActivity implements SearchView.OnQueryTextListener,SearchManager.OnDismissListener
{
	private static final String TAG = "ZenteRaActivityWithSearch";
	
	private MenuItem searchMenuItem;
	private SearchView searchView;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu must already contain main_search_ when this runs; the superclass is called only
		// at the end.
		searchMenuItem=menu.findItem(R.id.main_search_);
		searchMenuItem.setVisible(true);
		searchView=(SearchView) menu.findItem(R.id.main_search_).getActionView();
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName ()));
		searchManager.setOnDismissListener(this);
		searchView.setOnQueryTextListener(this);
		 try 
		 {
	         // Framework view ids are looked up by name. If one is absent, findViewById yields
	         // null, and the resulting exception is caught and logged, leaving the default style.
	         int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
	         View searchPlate = searchView.findViewById(searchPlateId);
	         searchPlate.setBackgroundColor(getResources().getColor(R.color.toctocapp_orange));
	     }
	     catch (Exception ex) 
	     {	
	    	Log.d(TAG, "Non ha fatto un cazzo");
	     }
		
		 try 
		 {
	         // Looks up the close button the same way and tints it white; a failed lookup is only
	         // logged.
	         int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
	         Log.d(TAG, "Ho cercato bottone di chiusura searchPlateId "+searchPlateId);
	         ImageView closeButton = (ImageView)searchView.findViewById(searchPlateId);
	         closeButton.setColorFilter(getResources().getColor(R.color.toctocapp_white));
	     }
	     catch (Exception ex) 
	     {	
	    	Log.d(TAG, "Non ha fatto un cazzo 2 ");
	    	ex.printStackTrace();
	     }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDismiss() 
	{
		Log.d(TAG, "setOnDismissListener");
		// Collapses both the menu item and the view so their states stay in step.
		MenuItemCompat.collapseActionView(searchMenuItem);
		searchView.onActionViewCollapsed();
	}

	@Override
	public void onBackPressed() 
	{
		// The first back press closes an expanded search; only a back press with search collapsed
		// leaves the activity.
		if(searchMenuItem.isActionViewExpanded())
		  MenuItemCompat.collapseActionView(searchMenuItem);
		else
		  super.onBackPressed();
	}
	
	protected String getSearchQuery()
	{
		// Returns null before the menu exists or when there is no query; otherwise the
		// CharSequence is converted to a String.
		return (searchView != null && searchView.getQuery() != null) ? String.valueOf(searchView.getQuery()) : null; 
	}
	
	
	

}
