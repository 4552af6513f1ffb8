/*
 * Displays legal text passed in the extra-legal-note-text intent extra, leaving the layout's own
 * text when the extra is absent, with an up button that closes the screen.
 */
package zentera.application;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class LegalNotesActivity extends ZenteRaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.legal_notes);
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		TextView legalNotesText = (TextView) findViewById(R.id.legal_notes_text);
		if (getIntent().getStringExtra("extra-legal-note-text") != null){
			legalNotesText.setText(getIntent().getStringExtra("extra-legal-note-text"));
		}
	}
	
	@Override protected void onResume() {
		super.onResume(); 
	}
	
	@Override protected void onPause() {
		super.onPause();
	}
	
	@Override protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity and reports the item handled; other items go to the
		// superclass.
		boolean sepRet = true;
		
		switch (item.getItemId()) {
		    case android.R.id.home:
		        this.finish();
		        break;
	        default:
	        	sepRet = super.onOptionsItemSelected(item);
		}
				
		return sepRet;
	}
}
