/*
 * Shows the category names for one book type and, on a tap, moves the passed-in book into the
 * chosen category through BookDBManager. The audio-book update is used when type is AUDIO_BOOK and
 * the e-book update when it is E_BOOK. The categories are loaded once in postOnCreate and kept in
 * categorys, so a list position can be mapped back to its Category. The back text closes the
 * screen without setting a result.
 */
package com.example.win.koo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.win.koo.R;
import com.example.win.koo.annotation.ContentView;
import com.example.win.koo.annotation.OnClick;
import com.example.win.koo.annotation.ViewInject;
import com.example.win.koo.bean.Book;
import com.example.win.koo.bean.Category;
import com.example.win.koo.db.dao.BookDBManager;
import com.example.win.koo.util.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the categories of the book's type (extra "type", E_BOOK or AUDIO_BOOK); a tap moves the
 * book under ".par" into that category and finishes with RESULT_CODE_FOR_MOVE.
 */
@ContentView(R.layout.activity_select_group)
public class SelectGroupActivity extends BaseActivity {

    @ViewInject(R.id.lvGroup)
    private ListView lvGroup;

    private BookDBManager dbManager;
    private Book book;
    private int type;
    private List<Category> categorys;

    @Override
    protected void preOnCreate() {
    }

    @Override
    protected void postOnCreate(Bundle savedInstanceState) {
        dbManager = new BookDBManager(this);
        book = getIntent().getParcelableExtra(".par");
        type = getIntent().getIntExtra("type", Config.E_BOOK);
        // The adapter's rows are built from this list in the same order, so a tapped position is
        // also an index into categorys.
        categorys = dbManager.queryCategorys(type);
        List<String> names = new ArrayList<>();
        for (Category category : categorys) {
            names.add(category.getCategory_name());
        }
        lvGroup.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = categorys.get(position);
                // For a type other than E_BOOK or AUDIO_BOOK no update runs, yet the move result
                // is still set.
                if (type == Config.E_BOOK) {
                    dbManager.updateBooksCategory(category.getCategory_id(), category.getCategory_name(), book.getBook_id());
                } else if (type == Config.AUDIO_BOOK) {
                    dbManager.updateAudioBooksCategory(category.getCategory_id(), category.getCategory_name(), book.getBook_id());
                }
                // Set before backtoActivity so the caller receives the move result when this
                // screen closes.
                setResult(Config.RESULT_CODE_FOR_MOVE);
                backtoActivity();
            }
        });
    }

    @OnClick({R.id.txtBack})
    public void onClick(View view) {
        backtoActivity();
    }
}
