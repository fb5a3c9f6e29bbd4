/*
 * Shows a single-choice dialog of six availability states on click or long click and hands the
 * chosen value to the subclass through select. The last chosen value stays in avail, so the next
 * dialog preselects it.
 */
package ocs.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import ocs.core.Contact;

abstract class SelectAvailability
implements View.OnLongClickListener, View.OnClickListener
{
  /**
   * Order must match the label array in show, since a tapped index is looked up here.
   */
  private static final int[] VALUES = { Contact.AVAILABILITY_AVAILABLE, Contact.AVAILABILITY_BUSY, Contact.AVAILABILITY_DND,
      Contact.AVAILABILITY_BRB, Contact.AVAILABILITY_AWAY, Contact.AVAILABILITY_OFFLINE }; //availability values of the dialog choices

  private Context context;
  private int avail;

  SelectAvailability (Context context, int availability)
  {
    this.context = context;
    this.avail = availability;
  }

  @Override
  public boolean onLongClick (View view)
  {
    show();
    // True consumes the long click, so it does not also count as a normal click.
    return true;
  }

  @Override
  public void onClick (View view)
  {
    show();
  }

  public void show ()
  {
    String[] c = {
        context.getString(R.string.activity_available),
        context.getString(R.string.activity_busy),
        context.getString(R.string.activity_dnd),
        context.getString(R.string.activity_brb),
        context.getString(R.string.activity_away),
        context.getString(R.string.activity_offline) };

    new AlertDialog.Builder(context)
    .setTitle(R.string.availability_set)
    .setSingleChoiceItems(c, index(avail), new DialogInterface.OnClickListener() {
      @Override
      public void onClick (DialogInterface dialog, int which)
      {
        // Stored before select so reopening the dialog checks this choice.
        avail = VALUES[which];
        select(avail);
        dialog.dismiss();
      }
    })
    .show();
  }

  /**
   * Returns the first slot whose value is at least avail; a negative value or one above every
   * entry gives -1, which leaves no item checked.
   */
  private int index (int avail)
  {
    if (avail >= 0) {
      for (int i = 0; i < VALUES.length; i++) {
        if (avail <= VALUES[i]) {
          return i;
        }
      }
      return -1;
    }
    return -1;
  }

  protected abstract void select (int availability);
}
