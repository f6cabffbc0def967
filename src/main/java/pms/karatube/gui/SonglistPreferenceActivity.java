/*
 * Lets the user reorder song lists by dragging rows, and toggle whether each list is expandable.
 * The changes are applied to the shared playlist store only when OK is pressed. The RecyclerView
 * adapter calls back into this activity through onStartDrag, which hands the row to the
 * ItemTouchHelper created in onCreate. OK writes each list's new position and flag into the store,
 * rebuilds the main activity's tabs and saves. Cancel or Up closes the screen without touching the
 * store.
 */
package pms.karatube.gui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import pms.karatube.gui.helper.DragStartListener;
import pms.karatube.gui.helper.ItemTouchCallback;
import pms.karatube.playlist.SongList;
import pms.songstube.R;

public class SonglistPreferenceActivity extends AppCompatActivity implements DragStartListener {
	 private ItemTouchHelper itemTouchHelper = null;
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);// Show the Up button in the action bar.
		}
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
	    // itemTouchHelper is only assigned in onCreate, so drags can start only after it has run.
	    itemTouchHelper.startDrag(viewHolder);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_songlist_preference);
		
		setupActionBar();

		
		RecyclerView recyclerView = findViewById(R.id.listview_songlist);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator( new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		recyclerView.setHasFixedSize(true);
        
        // The activity is passed as both context and drag listener, so row drag handles reach
        // onStartDrag.
        final SonglistAdapter adapter = new SonglistAdapter(this, this);
        recyclerView.setAdapter(adapter);
        ItemTouchHelper.Callback callback = new ItemTouchCallback(adapter, true, false);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        
        Button button = findViewById(R.id.button_ok);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The adapter's current row order becomes each list's order value. For example,
				// the list dragged to the third row gets order 2.
				int i=0;
				for(SongList songList : adapter.getPrefs()) {
					// The list is looked up in the store by id and the adapter's values are copied
					// onto it, so the store keeps its own objects.
					SongList target = MainApplication.getPlaylistStore().getSongList(songList.getListId());
					target.setExpandable(songList.isExpandable());
					target.setOrder(i);
					i+=1;
				}
				// The tabs are rebuilt from the updated store before it is saved and this screen
				// closes.
				MainApplication.getMainActivity().rebuildTabMenu(true);
				MainApplication.getPlaylistStore().save();
		        finish();

			}
        });
        button = findViewById(R.id.button_cancel);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        // Nothing was written to the store, so closing here drops every reorder and toggle
		        // made on this screen.
		        finish();
			}
        });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
