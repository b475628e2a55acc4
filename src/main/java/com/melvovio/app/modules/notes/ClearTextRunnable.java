/*
 * Empties the noteText field of the held NoteEditFragment when run.
 */
package com.melvovio.app.modules.notes;

class ClearTextRunnable implements Runnable
{
    final NoteEditFragment fragment;

    ClearTextRunnable(NoteEditFragment fragment)
    {
        this.fragment = fragment;
    }

	@Override
	public void run()
	{
        fragment.noteText.setText("");
	}
}
