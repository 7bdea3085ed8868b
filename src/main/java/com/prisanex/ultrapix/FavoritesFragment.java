package com.prisanex.ultrapix;

import androidx.fragment.app.Fragment;

/**
 * The Favorites page of the main screen.
 */
public class FavoritesFragment extends Fragment {
}
