/*
 * Shows an Android alert dialog for a caller off the UI thread, which then polls for the result.
 * The constructor and Show each post work to the UI thread, so the builder exists before Show's
 * task runs. The setters only fill fields that Show reads when its task runs. The caller waits
 * until IsClosed turns true, then reads the pressed button index and the input text. Type 0 shows
 * a plain message, 1 a text field and 2 a numeric field.
 */
package norveNor;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;

public class CDialog {
	private String m_title;
	private String m_message;
	private String m_buttons[];
	private String m_input_text;
	private int m_pressbutton;
	private int m_type;
	/**
	 * Volatile because UI-thread listeners set it while another thread polls IsClosed; only the
	 * constructor clears it, so after the first close it stays true.
	 */
	private volatile boolean m_is_closed;
	private dqActivity m_activity;
	private Builder m_builder;
	private EditText m_edit_text;
	
	public CDialog( Object activity_ ) {
		m_buttons = new String[2];
		m_activity = (dqActivity)activity_;

		m_title = "test";
		m_message = "test msg";
		m_is_closed = false;
		m_pressbutton = 0;
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				m_edit_text = new EditText(m_activity);
				m_builder = new AlertDialog.Builder(m_activity);

				m_builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						m_is_closed = true;
					}
				});
				
				m_builder.setOnKeyListener(  new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
					    // Back is consumed and opens the app exit prompt instead of closing this
					    // dialog.
					    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
							m_activity.ShowAppExitDialog();
							return true;
					    }
					    return false;
					}
				});
			}
		});
	}
	public void Show() {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
		        m_builder.setTitle(m_title);
		        m_builder.setMessage(m_message);
				if ( m_type == 1 ) {
					m_edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
					m_edit_text.setText(m_input_text);
					m_builder.setView(m_edit_text);
				}
				else if ( m_type == 2 ) {
					m_edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
					m_edit_text.setText(m_input_text);
					m_builder.setView(m_edit_text);
				}
		        // A null title leaves that button out; with neither set, only a cancel can close
		        // the dialog.
		        if( m_buttons[0] != null ) {
			        m_builder.setPositiveButton(m_buttons[0], new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {
			        		// Copies the field's text even for message dialogs, where the text set
			        		// below comes back unchanged.
			        		m_input_text = m_edit_text.getText().toString();
			        		m_pressbutton = 0;
			        		m_is_closed = true;
			        	}
			        });
		        }
		        if( m_buttons[1] != null ) {
			        m_builder.setNegativeButton(m_buttons[1], new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {
			        		m_input_text = m_edit_text.getText().toString();
			        		m_pressbutton = 1;
			        		m_is_closed = true;
			        	}
			        });
		        }
		        m_edit_text.setText(m_input_text);
		        m_builder.show();
			}
		});
	}
	public boolean IsClosed() {
		return m_is_closed;
	}
	public int GetPressButtonIndex() {
		return m_pressbutton;
	}
	public String GetInputText() {
		return m_input_text;
	}
	public void SetInputText(String text) {
		m_input_text = text;
	}
	public void SetTitle(String title) {
		m_title =title;
	}
	public void SetMessage(String msg) {
		m_message = msg;
	}
	public void SetDialogType_Message() {
		m_type = 0;
	}
	public void SetDialogType_Input() {
		m_type = 1;
	}
	public void SetDialogType_InputNumber() {
		m_type = 2;
	}
	/**
	 * Id 0 sets the positive button and 1 the negative; any other id is ignored.
	 */
	public void SetButtonTitle(int id,String title) {
		if ( id == 0 ) {
			m_buttons[0] = title;
		}
		else if (id == 1){
			m_buttons[1] = title;
		}
	}
}
