/*
 * Lists the files in MainActivity.downloadsDir in a RecyclerView and opens a tapped file in
 * another app. loadDownloads builds the static downloadItems list, and iconForFile chooses each
 * row's icon. The click listener reads that same list by position, so the rows and the list must
 * stay in the same order. A tap builds the path from downloadsDir plus the row title and hands it
 * to openFile. openFile sends an ACTION_VIEW intent typed by the file extension. The toolbar
 * offers up navigation and a settings screen.
 */
package com.belrorel.uknowvamobileapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class Downloads extends android.support.v7.app.AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * Static list shared by loadDownloads and the click listener; each loadDownloads call replaces
     * it, even when the folder cannot be read.
     */
    private static ArrayList<RowItem> downloadItems;
    private RowAdapter adapter;
    private Toolbar toolbar;
    private AppHelper messageHelper;
    private Activity activity = this;

    // Picks the list icon from the file name's extension.
    private static int iconForFile(String fileName) {
        // Only all-lower or all-upper suffixes match, so "a.PDF" gets the PDF icon but "a.Pdf"
        // falls through to the generic one.
        if (fileName.endsWith(".PDF") || fileName.endsWith(".pdf")) return R.drawable.icon_pdf_flat_64;
        if (fileName.endsWith(".PNG") || fileName.endsWith(".png")) return R.drawable.icon_png_flat_64;
        if (fileName.endsWith(".JPG") || fileName.endsWith(".jpg") || fileName.endsWith(".JPEG") || fileName.endsWith(".jpeg")) return R.drawable.icon_jpg_flat_64;
        if (fileName.endsWith(".DOC") || fileName.endsWith(".doc")) return R.drawable.icon_doc_flat_64;
        // A ".docx" name never ends with ".doc", so the earlier check cannot steal it.
        if (fileName.endsWith(".DOCX") || fileName.endsWith(".docx")) return R.drawable.icon_docx_flat_64;
        if (fileName.endsWith(".XLSX") || fileName.endsWith(".xlsx") || fileName.endsWith(".XLX") || fileName.endsWith(".xlx")) return R.drawable.icon_xlsx_flat_64;
        if (fileName.endsWith(".CSS") || fileName.endsWith(".css")) return R.drawable.icon_css_flat_64;
        if (fileName.endsWith(".ZIP") || fileName.endsWith(".zip")) return R.drawable.icon_zip_flat_64;
        if (fileName.endsWith(".MP3") || fileName.endsWith(".mp3")) return R.drawable.icon_mp3_flat_64;
        if (fileName.endsWith(".PSD") || fileName.endsWith(".psd")) return R.drawable.icon_psd_flat_64;
        if (fileName.endsWith(".RAR") || fileName.endsWith(".rar")) return R.drawable.icon_rar_flat_64;
        if (fileName.endsWith(".SQL") || fileName.endsWith(".sql")) return R.drawable.icon_sql_flat_64;
        if (fileName.endsWith(".ppt") || fileName.endsWith(".PPT") || fileName.endsWith(".PPTX") || fileName.endsWith(".pptx")) return R.drawable.icon_ppt_flat_64;
        if (fileName.endsWith(".HTML") || fileName.endsWith(".html") || fileName.endsWith(".htm") || fileName.endsWith(".htm")) return R.drawable.icon_html_flat_64;

        return R.drawable.icon_file_flat_64;
    }

    private void openFile(String selectedFileName){

        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_VIEW);
        File file = new File(selectedFileName);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Extension is the text after the last dot: "scan.v2.pdf" splits into three parts and
        // gives "pdf"; a name with no dot gives the whole name.
        String ext=file.getName().split("\\.")[file.getName().split("\\.").length-1];
        AppHelper.logMessage("Ext type-"+ext);
        // An extension MimeTypeMap does not know yields a null type, and the intent is sent
        // without one.
        String type = mime.getMimeTypeFromExtension(ext);
        myIntent.setDataAndType(Uri.fromFile(file),type);

        try {
            // With no app to view the file, an ActivityNotFoundException shows the first toast;
            // any other exception shows the second.
            startActivity(myIntent);
        }
        catch(ActivityNotFoundException anfe)
        {
            AppHelper.showToast("No App for this type of file", activity);
        }catch(Exception e) {
            AppHelper.showToast("File doesn't supported", activity);
        }
    }

    // Lists the downloads folder in reverse name order; null when it cannot be read.
    public static ArrayList<RowItem> loadDownloads()
    {
        downloadItems  = new ArrayList<>();
        File directory = new File(MainActivity.downloadsDir);
        File[] files = directory.listFiles();
        if (files != null) {
            // An ascending sort walked from the end gives reverse name order: a.pdf, b.png, c.zip
            // become c.zip, b.png, a.pdf.
            java.util.Arrays.sort(files);
            for (int i = files.length - 1; i >= 0; i--) {
                RowItem downloadItem = new RowItem();
                downloadItem.setIconResId(iconForFile(files[i].getName()));
                downloadItem.setTitle(files[i].getName());
                downloadItems.add(downloadItem);
            }
            return downloadItems;
        }
        else
        {
            // listFiles returns null when the path is not a readable directory; an existing but
            // empty folder still returns an empty list.
            return null;
        }
     }

    private Context getAppContext()
    {
        return this.getApplicationContext();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_downloads);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        messageHelper = new AppHelper(getAppContext(),AppConstants.logTag);

        try {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException nullPointerException){
            AppHelper.showToast("Could not set back button", activity);
        } catch (Exception exception) {
            AppHelper.showToast("Some error occurred while setting up back button", activity);
        }

        try {
            ArrayList<RowItem> items = loadDownloads();
            recyclerView = (RecyclerView) findViewById(R.id.drawerList);
            // This branch does not return: after showing the empty message and hiding the list,
            // the adapter is still built with the null list.
            if(items == null) {
                TextView t = (TextView) findViewById(R.id.downloadsListEmpty);
                t.setVisibility(View.VISIBLE);
                AppHelper.showToast("No data in downloads", this.activity);
                recyclerView.setVisibility(View.GONE);
            }
            adapter = new RowAdapter(this.getAppContext(), items);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this.activity, recyclerView, new ItemClickListener() {
                       @Override
                       public void onItemClick(View view, int position) {
                           // The path is plain concatenation, so it only names the listed file
                           // when downloadsDir ends with a separator.
                           AppHelper.logMessage("OnClick = "+MainActivity.downloadsDir + downloadItems.get(position).getTitle());
                           openFile(MainActivity.downloadsDir + downloadItems.get(position).getTitle());

                       }

                       @Override
                       public void onItemLongClick(View view, int position) {

                       }
                   }
            ));




        }


        catch (NullPointerException ex )
        {
            // A null pointer anywhere in the setup above is only logged, so the screen stays up
            // without any toast.
            AppHelper.logMessage("No data in downloads");
        } catch (Exception exception)
        {
            AppHelper.showToast("Something went wrong!", this.activity);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.downloads_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigates to the parent activity declared for this screen, within the same task.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_settings:

                    Intent intent = new Intent(Downloads.this.getAppContext(), SettingsActivity2.class);
                    startActivity(intent);
                    // Finishing here means Back from settings does not return to this list.
                    finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.logMessage("Event-onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
