/*
 * Lists the history table entries whose use_ck is 'Y', newest history_time first, and lets the
 * user view or delete each one. loadList reads the rows into entries as SguardVO objects and
 * counts section "1" rows into total_count. showListView then binds a fresh CheckListAdapter to
 * that list. Both run in onCreate, onStart and onResume, so the list is reloaded every time the
 * screen comes forward. Each database method opens its own EventsData and closes it before
 * returning. At creation a dialog reports total_count times a per-entry amount that depends on the
 * locale.
 */
package kr.co.meldelor.sguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SguardHistory extends Activity {

	/**
	 * loadList replaces this list rather than clearing it, and an adapter keeps the list that
	 * existed when it was built, so showListView must run after loadList to show new data.
	 */
	protected ArrayList<SguardVO> entries = new ArrayList<SguardVO>();
	private  EventsData events;
	Activity act = this;
	/**
	 * loadList increments this for each section "1" row, and nothing here resets it.
	 */
	int total_count = 0;
	
	/**
	 * Column order matters, because loadList reads the results by index 0 to 5 in this order.
	 */
	private String[] field = {
			"history_no",
            "section",
            "phone_no",
            "content",
            "history_time",
            "use_ck"
            };
	
	SguardVO entry, selectedEntry;
	public ListView lv;
	LayoutInflater inflater;
	String virus_name = "";
	/**
	 * Menu item id, matched in onOptionsItemSelected.
	 */
	final int ID_DELETE = 0;
	View row, clickedRow;	
	ProgressDialog pd;
	
	TextView phoneLabel, contentLabel, timeLabel;
	ImageView sectionIcon;
	
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );		
		setContentView(R.layout.sguard_history);
		
		entries = new ArrayList<SguardVO>();	
		lv = (ListView)act.findViewById(R.id.history_list);
		
		// loadList reads the rows and showListView binds them; events in the finally is the helper
		// that loadList assigned.
		try{
			loadList();
			showListView();
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			events.close();
		}
		
		// cost comes from the single loadList run in onCreate: 3 section "1" rows give 900000 on a
		// Korean locale and 900 otherwise. The product is an int, so a very large count wraps.
		int cost = 0;
		if(getResources().getConfiguration().locale.getLanguage().equals("ko")){        	
			cost = total_count * 300000;
		}else{
			cost = total_count * 300;
		}		
		
		// The "###,###" pattern groups thousands, so 900000 is shown as "900,000".
		String format_sum = new DecimalFormat("###,###").format(cost);
        
        AlertDialog.Builder ad = new AlertDialog.Builder(act);
	    ad.setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
	    });     		
    	ad.setTitle(R.string.about_title);
        ad.setIcon(R.drawable.icon_about_on);
	    
        // The Korean message puts the space before the formatted amount; other locales put it
        // after.
        if(getResources().getConfiguration().locale.getLanguage().equals("ko")){        	
        	ad.setMessage(getString(R.string.money1)+" "+format_sum+getString(R.string.money2)+"\n");
        }else{
        	ad.setMessage(getString(R.string.money1)+format_sum+" "+getString(R.string.money2)+"\n");
        }
        
        ad.show();
	}
	
	@Override
	protected void onStart() {
		// onStart and onResume both reload, so on first launch the table is read three times: in
		// onCreate, onStart and onResume.
		loadList();
		super.onStart();
		
		showListView();
	}

	@Override
	protected void onResume() {
		loadList();
		super.onResume();
		
		showListView();
	}

	/**
	 * Builds a new adapter over the current entries instead of notifying the old one, because
	 * loadList swaps in a list object the old adapter never sees.
	 */
	public void showListView() {
				ArrayAdapter<SguardVO> adapter = new CheckListAdapter(this);
				adapter.notifyDataSetChanged();
				
				lv.setAdapter(adapter);
	}
		
	/**
	 * Reads the use_ck='Y' rows ordered by history_time descending. On an error the exception is
	 * printed, and the rows read so far stay in entries. The cursor and the helper are closed in
	 * finally on every path.
	 */
	private void loadList(){
		events = new EventsData( this );
		entries = new ArrayList<SguardVO>();

		String cond = "use_ck='Y'";
		 
				SQLiteDatabase db = events.getReadableDatabase();
		        Cursor cursor = null;
		        try{
		            cursor = db.query("history", field, 
		            		cond, null, null, null, "history_time desc");
		               
		            while (cursor.moveToNext()){
		               
		            	String history_no = cursor.getString(0);
		                String section = cursor.getString(1);
		                String phone_no = cursor.getString(2);
		                String content = cursor.getString(3);
		                String history_time = cursor.getString(4);
		                String use_ck = cursor.getString(5);
		                
		            	SguardVO vo = new SguardVO();
		            	vo.setHistoryNo(history_no);
		            	vo.setSection(section);
		            	vo.setPhoneNo(phone_no);
		            	vo.setContent(content);
		            	vo.setHistoryTime(history_time);
		            	vo.setUseCk(use_ck);
		            	
		            	// Null-safe test; only section "1" rows add to total_count.
		            	if(section != null && section.equals("1")){
		            		total_count++;
		            	}
		            		            	
		            	entries.add(vo);
		            }  
		        }catch (Exception e){
		        	System.out.println(e);
		        }finally{
		           if (cursor != null) cursor.close();
		           if (events != null) events.close();
		        }		
	}

	private int historyCount(){
		events = new EventsData( this );
		entries = new ArrayList<SguardVO>();
		String cond = "use_ck=" + "'Y'";

		SQLiteDatabase db = events.getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.query("history", null,
					cond, null, null, null, "history_time desc");

			cursor.getCount();
			
		}catch (Exception e){
			System.out.println(e);
		}finally{
			if (cursor != null) cursor.close();
			if (events != null) events.close();
		}
		
		return 0;
	}

	/*
	 * 테이블 업데이트
	 */
	private void updateEvent(String type, String val){

		// Writes val into column type on every user_check row, since no where clause is given.
		try {

			events = new EventsData( this );
			
			SQLiteDatabase db = events.getWritableDatabase();
			 
			ContentValues values = new ContentValues();
			values.put(type, val);
			
			db.update("user_check", values, null, null);
		} catch (Exception e) {
			System.out.println(e);
		} finally{
			if (events != null){
				events.close();
			}
		}
	}

	/*
	 * 기록 삭제
	 */
	protected void deleteEvent(String no) {

		// Removes only the history row whose history_no equals no; the caller rebuilds the list
		// afterwards.
		try{
			events = new EventsData( this );
			
			events.getWritableDatabase().delete(
					"history",
					"history_no='" + no + "'", null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (events != null){
				events.close();
			}
		}

	}

	/*
	 * 기록 전체 삭제
	 */
	protected void deleteAll() {

		// Deletes every history row, whatever its use_ck value.
		try{
			events = new EventsData( this );
			
			events.getWritableDatabase().delete(
					"history",
					null, null);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (events != null){
				events.close();
			}
		}
		
		// Called directly to reuse its reload and rebind steps; this also runs super.onResume.
		onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add( 0, ID_DELETE, 0, R.string.delete_all_list );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {

		// Only ID_DELETE is handled; other ids go straight to the superclass.
		switch ( menu.getItemId() ) {

		case ID_DELETE:
			deleteAll();
			break;
			
		}

		return super.onOptionsItemSelected( menu );
	}
		 	
	/**
	 * Row adapter over the activity's entries; its views and dialogs share the activity fields
	 * entry, selectedEntry, row and clickedRow.
	 */
	class CheckListAdapter extends ArrayAdapter{
		Activity context;
		@SuppressWarnings("unchecked")
		CheckListAdapter(Activity context){
			super(context, R.layout.sguard_history_raw, entries);
			this.context = context;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// position indexes entries directly, so it must be the same list the adapter was
			// built with.
			entry = entries.get(position);
			// Reuses a recycled row when one is passed in and inflates a new one only when none
			// exists.
			row=convertView; 
			if(row==null) { 
				inflater=context.getLayoutInflater();
				row=inflater.inflate(R.layout.sguard_history_raw, null);
			} 
			
			phoneLabel = (TextView)row.findViewById(R.id.toptext);
			contentLabel = (TextView)row.findViewById(R.id.middletext);
			timeLabel = (TextView)row.findViewById(R.id.bottomtext);
			sectionIcon = (ImageView)row.findViewById(R.id.checkcure);

			// Section "1" gets the smishing icon and "2" the URL icon; any other value leaves the
			// icon a recycled row already had.
			if(entry.getSection().equals("1")){								
				sectionIcon.setImageResource(R.drawable.icon_smishing);
			}else if(entry.getSection().equals("2")){
				sectionIcon.setImageResource(R.drawable.icon_url);
			}
			
			phoneLabel.setText(getString(R.string.phoneNo)+" : "+entry.getPhoneNo());
			contentLabel.setText(getString(R.string.content)+" : "+entry.getContent());
			timeLabel.setText(getString(R.string.time)+" : "+entry.getHistoryTime());

			sectionIcon = null;

			// Stores the position as the view id, so the click handler can look the entry up again
			// with getId.
			row.setId(position);			
	         
	         row.setOnClickListener(new View.OnClickListener(){
	         
			public void onClick(View item){
			clickedRow = item;
	         
	            // Looked up at click time and kept in selectedEntry, so the delete button below acts on
	            // the tapped entry.
	            selectedEntry = entries.get(clickedRow.getId());
	            
	            AlertDialog.Builder ad = new AlertDialog.Builder(act);
	    	    ad.setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    		}
	    	    });
	    	    ad.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Deletes the entry, then reloads and rebinds so the removed row
		    			// disappears.
		    			deleteEvent(selectedEntry.getHistoryNo());
		    			loadList();
		    			showListView();
		    	        dialog.dismiss();
		    		}
		    	});	    	    
	    	    
	    	    // Title and icon follow the section; other sections get neither.
	    	    if(selectedEntry.getSection() != null && selectedEntry.getSection().equals("1")){
	    	    	ad.setTitle(R.string.smish);
	    	        ad.setIcon(R.drawable.icon_smishing);
	    	    }else if(selectedEntry.getSection() != null && selectedEntry.getSection().equals("2")){
	    	    	ad.setTitle(R.string.url);
	    	        ad.setIcon(R.drawable.icon_url);
	    	    }
	    	    	    	    	    
	    	    ad.setMessage(
	    	    		getString(R.string.phoneNo)+" : "+selectedEntry.getPhoneNo()+"\n"+
	    	    		getString(R.string.content)+" : "+selectedEntry.getContent()+"\n"+
	    	    		getString(R.string.time)+" : "+selectedEntry.getHistoryTime()+"\n"
	    	    	);
	    	    ad.show();	    	     
		    
	         }
	         });
	         
	         System.gc();
			
			return (row);
		}
		 
	}

	
}
