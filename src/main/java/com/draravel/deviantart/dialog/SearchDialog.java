/*
 * Collects a search keyword, a category and a time range, turns them into a popular-deviation RSS
 * query URL, and opens SearchActivity with that URL and the keyword. When built with a category,
 * the dialog shows that category's path as text; otherwise it offers a spinner of top-level
 * categories, which is cached in a static map shared by all instances. buildURI chooses one of
 * four URL templates depending on whether a category and a time limit are set. Search stays
 * disabled until the keyword is non-blank.
 */
package com.draravel.deviantart.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draravel.deviantart.SearchActivity;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.model.Category;
import com.draravel.deviantart.pro.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog to configure and start the search operation
 */
public class SearchDialog extends AlertDialog {

    /**
     * Time spinner position 0 means no limit; position p maps to TIME_SCOPES[p - 1], so position 3
     * gives "72h".
     */
    private static final String[] TIME_SCOPES = new String[]{"8h", "24h", "72h", "168h", "744h"};

    /**
     * MessageFormat templates: {0} is the encoded keyword, {1} and {2} are the category path or
     * the max_age value, depending on the template.
     */
    private static final String PLAIN_URI = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+{0}&type=deviation";
    private static final String TIME_URI = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+{0}+max_age%3A{1}&type=deviation";
    private static final String CATEGORY_URI = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+{0}+in%3A{1}&type=deviation";
    private static final String CATEGORY_TIME_URI = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+{0}+in%3A{1}+max_age%3A{2}&type=deviation";

    /**
     * Maps category labels shown in the spinner to their keys. It is static, so it is built once
     * and reused by every dialog in the process.
     */
    private static Map<String, String> categoriesTitle2Key;

    private EditText keyword;

    private Spinner categoriesSpinner;
    private Spinner timeScope;

    private Category category;
    private TextView categoryText;

    /**
     * Constructor
     *
     * @param activity current activity
     * @param category selected category
     */
    public SearchDialog(Activity activity, Category category) {
        super(activity);

        this.category = category;

        setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.search),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URL is built at click time from the current widget selections. The
                        // keyword extra is the trimmed text, not the encoded form used in the URL.
                        String mediaUri = buildURI();

                        Intent intent = new Intent();
                        intent.setClass(getContext(), SearchActivity.class);
                        intent.putExtra(Constants.MEDIA_URI, mediaUri);
                        intent.putExtra(Constants.KEYWORD, keyword.getText().toString().trim());
                        getContext().startActivity(intent);
                    }
                });
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel),
                (OnClickListener) null);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.search, null, false);
        setView(layout);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        keyword = (EditText) layout.findViewById(R.id.keyword);
        // getButton is safe inside the watcher because the buttons exist once onCreate has run.
        keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0);
            }
        });

        categoriesSpinner = (Spinner) layout.findViewById(R.id.categories);
        categoryText = (TextView) layout.findViewById(R.id.category);
        if (category != null) {

            // A fixed category replaces the spinner, and buildURI then uses that category instead
            // of the spinner.
            categoriesSpinner.setVisibility(View.GONE);


            // Walks up the parents, stopping below the root, so the root label is never shown; a
            // category C under B under the root displays "B -> C".
            Category cursor = category;
            StringBuilder path = new StringBuilder();
            path.append(cursor.label);
            while (cursor.parent != null && !cursor.parent.isRoot()) {
                cursor = cursor.parent;
                path.insert(0, cursor.label + " -> ");
            }

            categoryText.setText(path.toString());

        } else {
            categoryText.setVisibility(View.GONE);

            initializeCategoryList();
            List<String> categoryList = new ArrayList<String>(categoriesTitle2Key.keySet());

            // "All categories" is inserted at position 0, so spinner position i > 0 corresponds to
            // map entry i - 1, and buildURI looks the key up by the selected label.
            categoryList.add(0, getContext().getString(R.string.allcategories));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, categoryList);
            categoriesSpinner.setAdapter(adapter);
            categoriesSpinner.setSelection(0);
        }

        timeScope = (Spinner) layout.findViewById(R.id.timescope);
        // Position 0 means no time limit.
        timeScope.setSelection(0);

        // Called last because AlertDialog builds its content from the view set above.
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Search starts disabled; only a non-blank keyword from the watcher enables it.
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void initializeCategoryList() {
        // Built only while the map is null. An exception from the registry is swallowed, and the
        // map is then non-null, so it stays empty or partial and is not rebuilt.
        if (categoriesTitle2Key == null) {
            // first time, so build the category list
            categoriesTitle2Key = new LinkedHashMap<String, String>();
            try {
                Category rootCategory = CategoryRegistry.getRootCategory(getContext());

                if (rootCategory.children != null) {
                    for (Category category : rootCategory.children) {
                        if (!CategoryRegistry.FILTERED_CATEGORIES.contains(category.key)) {
                            // Labels are the keys, so two children with the same label keep one
                            // entry holding the later key, at the first position.
                            categoriesTitle2Key.put(category.label, category.key);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private String buildURI() {

        // A null key means all categories. A fixed root category also leaves it null.
        String categoryKey = null;
        if (category != null) {
            if (!category.isRoot()) {
                categoryKey = Uri.encode(CategoryRegistry.getCategoryPath(category));
            }
        } else {
            int index = categoriesSpinner.getSelectedItemPosition();
            if (index != 0) {
                categoryKey = parseCategory((String) categoriesSpinner.getSelectedItem());
            }
        }

        // The time and keyword are read here, together with the category above, and combine into
        // one of four URL forms.
        int time = timeScope.getSelectedItemPosition();
        String keyword = parseKeyword();

        String mediaUri;

        try {
            // With category key k, time position 2 and keyword "cat", the result is the
            // CATEGORY_TIME_URI template with "cat", k and "24h" filled in.
            if (categoryKey != null && time != 0) {
                // both of category and time are not All
                String timeCriteria = parseTimeScope(time);
                mediaUri = MessageFormat.format(CATEGORY_TIME_URI, keyword, categoryKey, timeCriteria);
            } else if (categoryKey == null && time != 0) {
                // only time is not All
                String timeCriteria = parseTimeScope(time);
                mediaUri = MessageFormat.format(TIME_URI, keyword, timeCriteria);
            } else if (categoryKey != null && time == 0) {
                // only category is not All
                mediaUri = MessageFormat.format(CATEGORY_URI, keyword, categoryKey);
            } else {
                // Both of category and time are All
                mediaUri = MessageFormat.format(PLAIN_URI, keyword);
            }
        } catch (Exception e) {
            // Any failure while composing, such as a time position past the end of TIME_SCOPES,
            // falls back to the keyword-only query.
            Log.e(Constants.TAG, "Error when compose search uri: ", e);
            mediaUri = MessageFormat.format(PLAIN_URI, keyword);
        }

        return mediaUri;
    }

    private String parseTimeScope(int selectedItemPosition) {
        // Expects a position of 1 or more; position 1 gives "8h" and position 5 gives "744h".
        return TIME_SCOPES[selectedItemPosition - 1];
    }

    private String parseCategory(String category) {
        // Returns null for a label not in the map, which buildURI then treats as all categories.
        return categoriesTitle2Key.get(category);
    }

    private String parseKeyword() {
        // "cat  dog" splits into "cat", "" and "dog". The empty piece is skipped and the others
        // are URI-encoded and joined with "+", giving "cat+dog". Leading spaces are trimmed first,
        // so the first piece is never empty unless the whole text is blank.
        String[] mediaKeywords = keyword.getText().toString().trim().split(" ");

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < mediaKeywords.length; i++) {
            String word = mediaKeywords[i].trim();
            if (word.length() != 0) {
                if (i > 0) {
                    sb.append("+");
                }

                sb.append(Uri.encode(word));
            }

        }

        return sb.toString();
    }

}
