/*
 * An empty fragment subclass that declares no members of its own.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import androidx.fragment.app.Fragment;

public class ListExpFragment  extends Fragment {
}
