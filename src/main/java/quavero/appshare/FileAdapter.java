/*
 * Shows a list of File entries as cards in a RecyclerView, each with a checkbox, an icon picked
 * from the file-name ending, and the name plus a size for files. Checking a card adds its File to
 * the shared selected list and calls the fragment's addSelectedFile, and unchecking removes it and
 * calls removeSelectedFile. Tapping a file asks another app to view it, with a MIME type looked up
 * from its extension. Tapping a folder replaces the fragment's lists and this adapter's items with
 * the folder's sorted contents and records the tapped position for the up button. The click
 * handler reads and writes fragment fields directly, so the fragment must have built its views and
 * lists before any row is tapped.
 */
package quavero.appshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FileAdapter extends RecyclerView.Adapter {
    /**
     * Rows shown right now, read by position in binding and clicks; addItems, clearItems and
     * folder taps change it without notifying, so callers must call notifyDataSetChanged
     * afterwards.
     */
    private ArrayList<File> items;
    /**
     * Shared with the fragment, which passes the activity's list here; binding reads it to set
     * each checkbox, and the checkbox listener adds to or removes from it.
     */
    private volatile ArrayList<File> selectedItems;
    /**
     * Card elevation captured on the first press of any row and shared by all holders; zero means
     * not yet captured.
     */
    private float elevation = 0;
    /**
     * Used to jump back to the top after entering a folder.
     */
    private RecyclerView recyclerView;
    private FileBrowserFragment2 fragment;
    Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        populateViewHolder((FileViewHolder) holder, position);
    }


    class FileViewHolder extends RecyclerView.ViewHolder {


        CardView cardView;
        LinearLayout rowLayout;
        CheckBox checkBox;
        TextView detailstext;
        ImageView photoView;

        FileViewHolder(CardView cv) {
            super(cv);

            this.cardView = cv;
            this.rowLayout = this.cardView.findViewById(R.id.lay_out);
            this.checkBox = this.cardView.findViewById(R.id.checkBox);
            this.detailstext = this.cardView.findViewById(R.id.details_textview);
            this.detailstext.setText("");
            this.photoView = this.cardView.findViewById(R.id.photo_imageView);
            // Flattens the card while a finger is down and restores the saved elevation on release
            // or cancel; returning false leaves the event to the click listener below.
            rowLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            // remember original elevation value
                            if(elevation==0){
                                elevation = cardView.getCardElevation();
                            }
                            cardView.setCardElevation(0f);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            cardView.setCardElevation(elevation);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            cardView.setCardElevation(elevation);
                            break;
                    }
                    return false;
                }
            });
            // create an on-click listener for rows
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position indexes items, which the fragment's search filter may have
                    // narrowed, so the tapped File comes from the displayed list.
                    final int adapterPosition = getAdapterPosition();
                    final File file = items.get(adapterPosition);
                    if (file.isFile()) {
                        // open file with suitable app
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String fileName = file.getName();
                            // lastIndexOf gives -1 when there is no dot, so i is 0 and the check
                            // fails; a trailing dot makes i equal the length. For "report.pdf" i
                            // is 7 and the extension is "pdf".
                            int i = fileName.lastIndexOf('.') + 1;
                            if (i > 0 && i < fileName.length()) {
                                String extension = fileName.substring(i);
                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                String newMimeType = mime.getMimeTypeFromExtension(extension);
                                if (newMimeType != null) {
                                    intent.setDataAndType(Uri.fromFile(file), newMimeType);
                                    try {
                                        // startActivity throws when no app handles the type, and
                                        // that case shows the same toast as an unknown extension.
                                        context.startActivity(intent);
                                    } catch (Exception ex) {
                                        Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if(file.isDirectory()){
                        //change view
                        fragment.searchBox.setText("");
                        // The tapped folder becomes currentDir so the fragment's up button can
                        // move to its parent.
                        fragment.currentDir = new File(file.getAbsolutePath());

                     // Clearing the search box just above may run the fragment's text watcher,
                     // which refills items from the old folder; these clears empty items and the
                     // fragment's lists before the new folder is loaded.
                     items.clear();
                     fragment.filteredFiles.clear();
                     fragment.visibleFiles.clear();
                        // listFiles returns null for a folder that cannot be read; the lists then
                        // stay empty and only a refresh happens.
                        File[] filesInFolder = file.listFiles();
                        if (filesInFolder != null) {
                            // add files info of the folder to load list
                            ArrayList<String> temp = new ArrayList<String>();
                            // Paths are collected as strings so they can be sorted ignoring case;
                            // all share one parent, so "Music" sorts before "notes.txt", with
                            // folders and files mixed.
                            for (File f2 : filesInFolder) {
                                temp.add(f2.getAbsolutePath());
                            }
                            // sort list
                            Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
                            // populate visibleFiles from string info in temp
                            for (String s : temp) {
                                File subFile = new File(s);
                                fragment.visibleFiles.add(subFile);
                            }
                            // visibleFiles and items are separate lists holding the same Files, so
                            // the search filter works on visibleFiles while the adapter shows
                            // items.
                            items.addAll(fragment.visibleFiles);
                         notifyDataSetChanged();
                            try {
                                // add previous position to scrollPositions list
                                fragment.scrollPositions.add(adapterPosition);
                                recyclerView.scrollToPosition(0);

                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        } else {
                            notifyDataSetChanged();
                        }
                        // The new folder is below the root; the fragment hides the button again
                        // once it climbs back to rootPath.
                        fragment.upButton.setVisibility(View.VISIBLE);

                    }
                }
            });

        }
    }

    /**
     * Stores references only, so the lists passed in are used as they are and later changes to
     * them show here.
     */
    FileAdapter(Context pContext, ArrayList<File> pItems, ArrayList<File> pSelectedItems, FileBrowserFragment2 pFragment,
                RecyclerView pRecyclerView) {
        this.context = pContext;
        this.items = pItems;
        this.selectedItems = pSelectedItems;
        this.fragment = pFragment;
        this.recyclerView = pRecyclerView;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching so RecyclerView can add the card itself; the layout root must
        // be a CardView or the cast fails.
        CardView cardView = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifi_custum_card_view, parent, false);
        FileViewHolder vh = new FileViewHolder(cardView);
        return vh;
    }

    public void populateViewHolder(FileViewHolder holder, int position) {
        final File file = items.get(position);
        // Holders are reused, so the old listener is removed first; otherwise setChecked would
        // fire it for the previous file and add or remove the wrong entry.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (selectedItems.contains(file)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The contains check keeps a file from being added twice if the listener fires
                    // for a file already selected.
                    if (!selectedItems.contains(file)) {
                        selectedItems.add(file);
                        try {
                            fragment.addSelectedFile(file);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // remove returns false when the file was not in the list, and then the
                        // fragment is not told.
                        if(selectedItems.remove(file)) {
                            fragment.removeSelectedFile(file);
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        // use proxy image to make textview padding correspond with image position
        String fileInfo = file.getName();
        // The transparent placeholder clears any icon left from the holder's previous file before
        // the real icon is chosen.
        ColorDrawable trans = new ColorDrawable(Color.argb(0,0,0,0));
        holder.photoView.setImageDrawable(trans);
        if (file.isFile()) {
            // Endings are matched case-sensitively, so "SCAN.PDF" gets the generic icon, and
            // ".docx" reaches its own test because ".doc" does not match it.
            if (fileInfo.endsWith(".pdf")) {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.pdf_file));
            } else if (fileInfo.endsWith(".xml") || fileInfo.endsWith(".rtf")
                    || fileInfo.endsWith(".xls")) {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.doc2_file));
            } else if (fileInfo.endsWith(".txt")) {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.text_file));
            } else if (fileInfo.endsWith(".doc") || fileInfo.endsWith(".docx")) {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.docw_file));
            } else if (fileInfo.endsWith(".apk")) {
                // Uses the platform default app icon, falling back to the bundled apk drawable if
                // loading it throws.
                try {
                    holder.photoView.setImageDrawable(ContextCompat.getDrawable(
                            this.context, android.R.drawable.sym_def_app_icon));
                } catch (Exception ex) {
                    holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.apk));
                }
            } else if (fileInfo.endsWith(".html")) {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.html_file));
            } else if (fileInfo.endsWith(".jpg") || fileInfo.endsWith(".png")) {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.image_default));
            } else if (fileInfo.endsWith(".mp4") || fileInfo.endsWith(".3gp") || fileInfo.endsWith(".avi")) {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.video));
            } else if (fileInfo.endsWith(".mp3") || fileInfo.endsWith(".amr") || fileInfo.endsWith(".wav")
                    || fileInfo.endsWith(".ogg")) {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.audio4));
            } else {
                holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.file_image));
            }
            // The division is on longs before conversion, so 5,500,000 bytes gives 5 and shows
            // "5.0 MB"; under 1,048,576 bytes the size is in whole KB, so 500 bytes shows "0 KB".
            if (this.items.get(position).length() >= 1048576L) {
                fileInfo = fileInfo + "\n" + Double.toString(this.items.get(position).length() / 1048576L) + " MB";
            }
            if (this.items.get(position).length() < 1048576L) {
                fileInfo = fileInfo + "\n" + Long.toString(this.items.get(position).length() / 1024L) + " KB";
            }
        }
        // Folders get the folder icon and only their name.
        if (file.isDirectory()) {
            holder.photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.folder));
        }
        holder.detailstext.setText(fileInfo);
    }

    /**
     * Appends only; to replace the rows a caller calls clearItems first, then
     * notifyDataSetChanged.
     */
    public void addItems(Collection<? extends File> pItems) {
        this.items.addAll(pItems);
    }

    public void clearItems() {
        this.items.clear();
    }
}
