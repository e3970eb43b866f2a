/*
 * Edits a free-text note and returns it to the calling screen. create starts this screen for a
 * result and passes the previous note under NOTE. The done button returns RESULT_OK with the
 * edited text under the same key, and the header back action returns RESULT_CANCELED. A service is
 * bound in onCreate and unbound in onDestroy. setupView runs either from onStart when the service
 * is already connected or from serviceConnected while the screen is running.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.LogService;
import com.rensato.passenger.R;
import com.rensato.view.ClearableEditText;
import com.rensato.view.ScreenHeader;

public class NotesActivity extends BaseActivity {

  private ClearableEditText notesEditText; 
  public static final String NOTE = "notesActivity_note";
  
  public static void create(Activity callingActivity, int requestCode, final String note) {
    Intent intent = new Intent(callingActivity, NotesActivity.class);
    intent.putExtra(NOTE, note);
    tryStartActivityForResult(callingActivity, intent, requestCode, NotesActivity.class);
  }
    
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notes);
    
    bindService();
    
    // The request came from a screen that previously set the notes.
	  String prevNotes = getIntent().getStringExtra(NOTE);
	  
	  // Initialize the text.
	  notesEditText = (ClearableEditText)findViewById(R.id.notes_text);
	  // A null note, or one equal to the hint string, leaves the field empty, so the hint is never
	  // entered as real text.
	  if (prevNotes != null) 
	  	if (getString(R.string.notes_hint).equals(prevNotes) == false)
	  		notesEditText.setText(prevNotes);
	  
	  ((ScreenHeader) findViewById(R.id.header)).setBackAction(new Runnable(){
			@Override
			public void run(){
			  setResult(Activity.RESULT_CANCELED);
        NotesActivity.this.finish();
			}
		});
	  
    View notes = findViewById(R.id.notes_done);
    notes.setOnClickListener(new OnClickListenerNo2Tap("edit_notes_done_button", TAG) {
      public void onClick(final View v) {
        super.onClick(v);
        LogService.d(TAG, "Text: " + notesEditText.getText().toString());
        Intent intent = new Intent();
        // The result uses the same NOTE key as the input, so a caller can pass the returned value
        // straight back into create.
        intent.putExtra(NOTE, notesEditText.getText().toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
      } 
    });
  }
  
  @Override
  public void onStart() {
    // These two paths cover the service connecting either before or after the screen starts.
    if (isServiceConnected())
      setupView();
      
    super.onStart();
  }
  
	@Override
	public void onDestroy() {
    unbindService();
	  super.onDestroy();
	}

  @Override
  public void serviceConnected() {
    if (isRunning)
      setupView();
  }
  
  private void setupView() {
  }

}
