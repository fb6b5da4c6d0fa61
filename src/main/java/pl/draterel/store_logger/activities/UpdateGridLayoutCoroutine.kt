/*
 * Lays out and fills MainActivity's device grid from an AppState. When the state is ready, it
 * hides the GPS text and search button and, after a configuration change, briefly hides the grid.
 * It reloads foundDevices on the IO dispatcher, then picks orientation, span count and item pixel
 * size from that count and the viewport. It hands the merged device list to dataAdapter, may
 * schedule the drag-and-drop tip and shows the grid again. A null or unready state only empties
 * the adapter. Because it touches views between suspensions, it must be called from the
 * main-thread context.
 */
package pl.draterel.store_logger.activities

import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import pl.draterel.store_logger.R
import unnamed.AppState
import unnamed.Device
import unnamed.convertDpToPx

/**
 * Pobiera pierwszy element listy i wyświetla dla niego podpowiedź
 * o przeciąganiu.
 */
private fun MainActivity.scrollToFirstItem() {
    // Pobierz pierwszy element z listy
    val firstItemViewHolder = binding.content.gridView.findViewHolderForAdapterPosition(0)

    // The holder is null when position 0 has no laid-out view, as with an empty adapter, and then
    // no tip is shown.
    val firstItemView = firstItemViewHolder?.itemView

    // Jeśli udało się znaleźć pierwszy element, pokaż dla niego tip
    firstItemView?.let {
        showDragAndDropTipView(it)
    }
}


/**
 * Przelicza układ siatki urządzeń i przekazuje listę urządzeń do adaptera.
 */
suspend fun MainActivity.UpdateGridLayoutCoroutine(status: AppState?, newConfig: Configuration?) {
    // This proceeds only when status is non-null and isReady; otherwise it goes to the else branch
    // at the end.
    if (!(status == null || !status.isReady)) {
        // With no new configuration passed in, the activity's current configuration drives every
        // orientation check below.
        val configuration = newConfig ?: this.resources.configuration

        // In either orientation, the GPS length text and search button are hidden before the
        // reload suspends.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            binding.content.textViewGPSLength.visibility = View.GONE
            binding.content.buttonSearch.visibility = View.GONE
        } else {
            binding.content.textViewGPSLength.visibility = View.GONE
            binding.content.buttonSearch.visibility = View.GONE
        }
        // Only a configuration change hides the grid and waits 200 ms; the grid is made visible
        // again near the end.
        if (newConfig != null) {
            binding.content.gridView.visibility = View.INVISIBLE
            delay(200)
        }
        // This must finish before sizing, because every count check below reads the foundDevices
        // value it assigns.
        withContext(Dispatchers.IO) { ReloadActiveDevicesCoroutine() }

        // Each scroll bar follows the scroll axis set at the manager orientation below; both are
        // switched off again when there are fewer than 16 devices.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // W trybie pionowym, RecyclerView przewija się w pionie
            binding.content.gridView.isHorizontalScrollBarEnabled = false
            binding.content.gridView.isVerticalScrollBarEnabled = true // Włącz pasek pionowy

            binding.content.textViewGPSLength.visibility = View.GONE
            binding.content.buttonSearch.visibility = View.GONE
        } else {
            // W trybie poziomym, RecyclerView przewija się w poziomie
            binding.content.gridView.isHorizontalScrollBarEnabled = true
            binding.content.gridView.isVerticalScrollBarEnabled = false // Wyłącz pasek pionowy

            binding.content.textViewGPSLength.visibility = View.GONE
            binding.content.buttonSearch.visibility = View.GONE
        }
        // This reserves room for a scroll bar on the cross axis. For example, 8 dp at density 2
        // gives 16 px, so a 1080 px portrait width becomes 1064 and three spans give items 354 px
        // wide.
        var scrollComponentsHeight = 8.convertDpToPx()
        // Below 16 devices every layout branch fits on screen, so no scroll bar and no reserved
        // room are needed.
        if (foundDevices.size < 16) {
            binding.content.gridView.isHorizontalScrollBarEnabled = false
            binding.content.gridView.isVerticalScrollBarEnabled = false
            scrollComponentsHeight = 0
        }

        // The adapter receives devices, while all sizing below uses foundDevices.size, so the two
        // counts can differ.
        val devices: List<Device> = mergeDevices(status.getDevices())
        // The isTablet resource decides the default span count and whether the tablet branches
        // with up to five spans apply.
        val isTabletDevice = resources.getBoolean(R.bool.isTablet)

        // Portrait scrolls vertically, where span count means columns; landscape scrolls
        // horizontally, where span count means rows.
        gridLayoutManager!!.setOrientation(if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL)

        // This default is overridden by a branch below for every positive device count.
        gridLayoutManager!!.setSpanCount(if (isTabletDevice) 3 else 2)

        // viewportHeight always holds the horizontal extent and viewportWidth the vertical one,
        // read from the grid's current layout manager; the scroll-bar reservation comes off the
        // axis across the scroll direction.
        val viewportHeight: Int
        val viewportWidth: Int
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewportHeight =
                binding.content.gridView.layoutManager!!.getWidth() - scrollComponentsHeight
            viewportWidth = binding.content.gridView.layoutManager!!.getHeight()
        } else {
            viewportHeight = binding.content.gridView.layoutManager!!.getWidth()
            viewportWidth =
                binding.content.gridView.layoutManager!!.getHeight() - scrollComponentsHeight
        }
        // This picks the horizontal extent in portrait and the vertical extent in landscape.
        val currentVisibleHeightPx =
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                viewportHeight
            } else {
                viewportWidth
            }
        // The square default is kept only when foundDevices is empty, because every positive count
        // matches exactly one of the non-overlapping branches below.
        var itemHeightPx = currentVisibleHeightPx / (if (isTabletDevice) 3 else 2
                )

        var itemWidthPx = itemHeightPx

        // A single device fills the whole viewport in one span.
        if (foundDevices.size == 1) {
            gridLayoutManager!!.setSpanCount(1)
            itemWidthPx = viewportHeight
            itemHeightPx = viewportWidth
        }
        // Two or three devices share one span and split the scroll axis. For example, a 1080x1920
        // portrait grid with three devices gives items 1080 px wide and 640 px tall.
        if (foundDevices.size == 2) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayoutManager!!.setSpanCount(1)
                itemWidthPx = viewportHeight
                itemHeightPx = viewportWidth / 2
            } else {
                gridLayoutManager!!.setSpanCount(1)
                itemWidthPx = viewportHeight / 2
                itemHeightPx = viewportWidth
            }
        }
        if (foundDevices.size == 3) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayoutManager!!.setSpanCount(1)
                itemWidthPx = viewportHeight
                itemHeightPx = viewportWidth / 3
            } else {
                gridLayoutManager!!.setSpanCount(1)
                itemWidthPx = viewportHeight / 3
                itemHeightPx = viewportWidth
            }
        }
        // Four devices form a 2x2 grid of quarter-viewport items.
        if (foundDevices.size == 4) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayoutManager!!.setSpanCount(2)
                itemWidthPx = viewportHeight / 2
                itemHeightPx = viewportWidth / 2
            } else {
                gridLayoutManager!!.setSpanCount(2)
                itemWidthPx = viewportHeight / 2
                itemHeightPx = viewportWidth / 2
            }
        }
        // Portrait example with 1080x1920: items are 540 px wide and 640 px tall. Landscape
        // example with 1920x1080: two rows of 540 px with items 640 px wide, so three columns fill
        // the width.
        if (foundDevices.size == 5 || foundDevices.size == 6) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayoutManager!!.setSpanCount(2)
                itemWidthPx = viewportHeight / 2
                itemHeightPx = viewportWidth / 3
            } else {
                gridLayoutManager!!.setSpanCount(2)
                itemWidthPx = viewportHeight / 3
                itemHeightPx = viewportWidth / 2
            }
        }
        if (foundDevices.size == 7 || foundDevices.size == 8) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayoutManager!!.setSpanCount(2)
                itemWidthPx = viewportHeight / 2
                itemHeightPx = viewportWidth / 4
            } else {
                gridLayoutManager!!.setSpanCount(2)
                itemWidthPx = viewportHeight / 4
                itemHeightPx = viewportWidth / 2
            }
        }
        // From nine devices on, both phones and tablets use three spans, and the scroll-axis
        // divisor grows from three to four for 10–12 and to five for 13–15.
        if (foundDevices.size == 9) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayoutManager!!.setSpanCount(3)
                itemWidthPx = viewportHeight / 3
                itemHeightPx = viewportWidth / 3
            } else {
                gridLayoutManager!!.setSpanCount(3)
                itemWidthPx = viewportHeight / 3
                itemHeightPx = viewportWidth / 3
            }
        }
        if (foundDevices.size == 10 || foundDevices.size == 11 || foundDevices.size == 12) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayoutManager!!.setSpanCount(3)
                itemWidthPx = viewportHeight / 3
                itemHeightPx = viewportWidth / 4
            } else {
                gridLayoutManager!!.setSpanCount(3)
                itemWidthPx = viewportHeight / 4
                itemHeightPx = viewportWidth / 3
            }
        }
        if (foundDevices.size == 13 || foundDevices.size == 14 || foundDevices.size == 15) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayoutManager!!.setSpanCount(3)
                itemWidthPx = viewportHeight / 3
                itemHeightPx = viewportWidth / 5
            } else {
                gridLayoutManager!!.setSpanCount(3)
                itemWidthPx = viewportHeight / 5
                itemHeightPx = viewportWidth / 3
            }
        }
        // Tablets step up to four spans at 16 and five spans from 21. The scroll-axis divisor
        // reaches six above 25, and items beyond the visible cells are reached by scrolling.
        if (isTabletDevice) {
            if (foundDevices.size == 16) {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager!!.setSpanCount(4)
                    itemWidthPx = viewportHeight / 4
                    itemHeightPx = viewportWidth / 4
                } else {
                    gridLayoutManager!!.setSpanCount(4)
                    itemWidthPx = viewportHeight / 4
                    itemHeightPx = viewportWidth / 4
                }
            }
            if (foundDevices.size in 17..20) {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager!!.setSpanCount(4)
                    itemWidthPx = viewportHeight / 4
                    itemHeightPx = viewportWidth / 5
                } else {
                    gridLayoutManager!!.setSpanCount(4)
                    itemWidthPx = viewportHeight / 5
                    itemHeightPx = viewportWidth / 4
                }
            }
            if (foundDevices.size in 21..25) {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager!!.setSpanCount(5)
                    itemWidthPx = viewportHeight / 5
                    itemHeightPx = viewportWidth / 5
                } else {
                    gridLayoutManager!!.setSpanCount(5)
                    itemWidthPx = viewportHeight / 5
                    itemHeightPx = viewportWidth / 5
                }
            }
            if (foundDevices.size > 25) {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager!!.setSpanCount(5)
                    itemWidthPx = viewportHeight / 5
                    itemHeightPx = viewportWidth / 6
                } else {
                    gridLayoutManager!!.setSpanCount(5)
                    itemWidthPx = viewportHeight / 6
                    itemHeightPx = viewportWidth / 5
                }
            }
        } else {
            // Phones stay at three spans by five along the scroll axis for 16 or more devices,
            // with the scroll-bar room reserved.
            if (foundDevices.size >= 16) {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    gridLayoutManager!!.setSpanCount(3)
                    itemWidthPx = viewportHeight / 3
                    itemHeightPx = viewportWidth / 5
                } else {
                    gridLayoutManager!!.setSpanCount(3)
                    itemWidthPx = viewportHeight / 5
                    itemHeightPx = viewportWidth / 3
                }
            }
        }
        // Attaches gridLayoutManager, whose orientation and span count were set above, to the
        // grid.
        binding.content.gridView.layoutManager = gridLayoutManager

        // While a drag is in progress the adapter keeps its current list, so a running drag does
        // not have its items replaced.
        if (!dragging) {
            dataAdapter?.setItemsWithSize(this, devices, itemWidthPx, itemHeightPx)
        }

        // The tip is shown only while the preference is true, which is also the case when it is
        // unset, no tap target is showing and there is more than one device.
        if (appPrefManager.getBoolean(
                "showDragAndDrop", true
            )
        ) {
            if (!tapTargetShowing && devices.size > 1) {
                // The 500 ms delay lets the grid lay out the new items first; otherwise
                // scrollToFirstItem finds no holder at position 0.
                binding.content.gridView.postDelayed({ scrollToFirstItem() }, 500)
            }
        }

        // The empty text follows devices, not foundDevices.
        binding.content.textViewEmpty.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        // This undoes the INVISIBLE set after a configuration change.
        binding.content.gridView.visibility = View.VISIBLE // Zawsze widoczny po strategii "ukryj i pokaż"
        if (binding.content.gridView.alpha != 1f) binding.content.gridView.alpha = 1f
    } else {
        // Layout, visibility and scroll bars are left as they were; only the adapter's items are
        // cleared.
        dataAdapter?.setItems(this, emptyList())
    }
}
