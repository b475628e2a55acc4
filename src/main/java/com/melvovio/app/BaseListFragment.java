package com.melvovio.app;

import androidx.fragment.app.ListFragment;

/**
 * Base of the app's list screens.
 */
public abstract class BaseListFragment extends ListFragment {
}
