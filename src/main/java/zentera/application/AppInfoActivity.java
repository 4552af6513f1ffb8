/*
 * Shows the app information screen: version, Jabber ID, domain and an optional ship name, plus
 * underlined links to the legal notes screen and the FAQ web view. onCreate binds the views and
 * the link handlers once. onResume calls initValues, which reads the values again from
 * ZenteraConfigurationManager, so changed settings show whenever the screen returns to the
 * foreground. The up arrow and onOptionsItemSelected together close the screen.
 */
package zentera.application;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.utilis.Utils;

public class AppInfoActivity extends ZenteRaActivity
{

    // UI elements
    private TextView version;
    private TextView location;
    private LinearLayout locationLayout;
    private LinearLayout shipNameLayout;
    private TextView jid;
    private TextView supportEmail;
    private TextView legalNotes;
    private TextView faq;

    private TextView shipName;


    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        // mActionBar comes from ZenteRaActivity; enabling the up arrow makes the home item reach
        // onOptionsItemSelected, where it finishes the activity.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.app_info_layout);

        // instantiation of UI elements
        version = (TextView) findViewById(R.id.app_info_version);
        location = (TextView) findViewById(R.id.app_info_location);
        locationLayout = (LinearLayout) findViewById(R.id.location_info_layout);
        shipNameLayout = (LinearLayout) findViewById(R.id.ship_name_layout);
        jid = (TextView) findViewById(R.id.app_info_jid);
        supportEmail = (TextView) findViewById(R.id.app_info_support);
        legalNotes = (TextView) findViewById(R.id.app_info_legal_notes);
        faq = (TextView) findViewById(R.id.app_info_faq);

        shipName = (TextView) findViewById(R.id.ship_name);

        // legal notes and faq
        legalNotes.setText(prepareUnderlinedText(getString(R.string.view)));
        faq.setText(prepareUnderlinedText(getString(R.string.view)));

        // onClickListener
        legalNotes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(AppInfoActivity.this, LegalNotesActivity.class));
            }
        });

        faq.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.showWebView(AppInfoActivity.this, ZenteraConfigurationManager.getFaqURL(AppInfoActivity.this));
            }
        });
    }



    /**
     * Wraps the text and underlines all of it by spanning from 0 to its length; a 4-character
     * label gets a span from 0 to 4, and an empty string gets a zero-length span that draws
     * nothing.
     */
    private SpannableString prepareUnderlinedText(String text)
    {
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        return spanString;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshing here rather than in onCreate keeps the shown values current each time the
        // activity resumes.
        initValues();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow closes this screen with finish instead of starting a parent activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void initValues()
    {
        // version
        version.setText(ZenteraConfigurationManager.getZenteraVersion(this));

        // jid
        jid.setText(ZenteraConfigurationManager.getJabberId(this));

        // location
        location.setText(ZenteraConfigurationManager.getDomain(AppInfoActivity.this));

        // support email
        supportEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a mail with the support subject, an empty body and the support address as
                // recipient.
                Utils.sendMail(AppInfoActivity.this,getString(R.string.support_request), "" , getString(R.string.support_address),null);
            }
        });

        // The ship name row appears only for a non-null, non-empty value; GONE also frees the
        // row's space in the layout.
        String shipNameText = ZenteraConfigurationManager.getSecureShipName(this);
        if(!StringUtils.isNullOrEmpty(shipNameText))
        {
            shipNameLayout.setVisibility(View.VISIBLE);
            shipName.setText(shipNameText);
        }
        else
        {
            shipNameLayout.setVisibility(View.GONE);
        }


    }
}
