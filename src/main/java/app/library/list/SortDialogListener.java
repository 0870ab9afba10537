/*
 * Handles the clicks of a track sort dialog through two listeners that share one IntRef: one built
 * with mode 0 records the index of the clicked option, and one built with mode 1 applies it.
 * Applying closes the dialog, sorts the list of the current pager page in place with a
 * TrackComparator, and then redraws that page's adapter. Page 0 of MainActivity.viewPager uses
 * AudioFragment's list with comparator keys 0 to 3. Any other page, or a null pager, uses
 * FolderFragment's list with keys 4 to 7, but only when FolderFragment.folderMode is off. The
 * option must be recorded before applying, or the apply step reads whatever the shared IntRef
 * already holds.
 */
package app.library.list;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.library.list.model.Audio;
import app.ui.library.AudioFragment;
import app.ui.library.FolderFragment;

import com.quatetia.player.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref.IntRef;

import java.util.List;

public final class SortDialogListener implements DialogInterface.OnClickListener {
    // 0 records the chosen option, 1 applies the sort
    public final int mode;
    /**
     * Passing the same IntRef to both listeners lets the apply step read the index the record step
     * stored. Applying never resets it, so applying again reuses the last choice.
     */
    public final IntRef selection;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                this.selection.element = which;
                return;
            case 1:
                // The dialog is dismissed first, so it closes even when a later check returns
                // without sorting or redrawing.
                dialogInterface.dismiss();
                ViewPager viewPager = MainActivity.viewPager;
                RecyclerView.Adapter<?> adapter;
                // A null pager counts as not being on page 0, so it takes the folder branch.
                if (viewPager == null || viewPager.getCurrentItem() != 0) {
                    // In folder mode nothing is sorted or redrawn, and the dialog is already
                    // closed.
                    if (FolderFragment.folderMode) {
                        return;
                    }
                    // Options 0 to 3 map to comparator keys 4 to 7 here, for example option 2
                    // sorts by year with key 6. An index outside 0 to 3 sorts nothing but still
                    // refreshes.
                    int option = this.selection.element;
                    if (option != 0) {
                        if (option != 1) {
                            if (option != 2) {
                                if (option == 3) {
                                    List<Audio> list = FolderFragment.audioList;
                                    // A null list is skipped. A list of zero or one item is
                                    // already in order.
                                    if (list != null && list.size() > 1) {
                                        CollectionsKt.sortWith(list, new TrackComparator(7));
                                    }
                                }
                            } else {
                                List<Audio> list2 = FolderFragment.audioList;
                                if (list2 != null && list2.size() > 1) {
                                    CollectionsKt.sortWith(list2, new TrackComparator(6));
                                }
                            }
                        } else {
                            List<Audio> list3 = FolderFragment.audioList;
                            if (list3 != null && list3.size() > 1) {
                                CollectionsKt.sortWith(list3, new TrackComparator(5));
                            }
                        }
                    } else {
                        List<Audio> list4 = FolderFragment.audioList;
                        if (list4 != null && list4.size() > 1) {
                            CollectionsKt.sortWith(list4, new TrackComparator(4));
                        }
                    }
                    // The adapter is redrawn even when no sort ran, for example for an index
                    // outside 0 to 3.
                    adapter = FolderFragment.audioAdapter;
                    if (adapter == null) {
                        return;
                    }
                } else {
                    // Options map to keys 0 to 3 here: 0 sorts by title, 1 by size, 2 by year and
                    // 3 by modification date.
                    int option = this.selection.element;
                    if (option != 0) {
                        if (option != 1) {
                            if (option != 2) {
                                // For example, option 3 on page 0 sorts AudioFragment.audioList
                                // with key 3, by dateMod.
                                if (option == 3) {
                                    List<Audio> list5 = AudioFragment.audioList;
                                    if (list5 != null && list5.size() > 1) {
                                        CollectionsKt.sortWith(list5, new TrackComparator(3));
                                    }
                                }
                            } else {
                                List<Audio> list6 = AudioFragment.audioList;
                                if (list6 != null && list6.size() > 1) {
                                    CollectionsKt.sortWith(list6, new TrackComparator(2));
                                }
                            }
                        } else {
                            List<Audio> list7 = AudioFragment.audioList;
                            if (list7 != null && list7.size() > 1) {
                                CollectionsKt.sortWith(list7, new TrackComparator(1));
                            }
                        }
                    } else {
                        List<Audio> list8 = AudioFragment.audioList;
                        if (list8 != null && list8.size() > 1) {
                            CollectionsKt.sortWith(list8, new TrackComparator(0));
                        }
                    }
                    // With a null adapter the sort still stays in the list, but nothing is
                    // redrawn.
                    adapter = AudioFragment.audioAdapter;
                    if (adapter == null) {
                        return;
                    }
                }
                // Every row is redrawn because the sort in place can move any item and reports no
                // single change.
                adapter.notifyDataSetChanged();
                return;
            // Any mode other than 0 or 1 ends in an exception.
            default:
                throw null;
        }
    }

    public SortDialogListener(int mode, IntRef selection) {
        this.mode = mode;
        this.selection = selection;
    }
}
