/*
 * Makes a text field act as a searchable spinner. Touch focus is off, so a tap opens a dialog
 * listing dataItems with a search box instead of a keyboard. Picking a row writes the item's
 * toString into the field and records selectedItem and selectedIndex, which the setters below also
 * keep in step. setDataItems must supply the list before the dialog or setters can show anything.
 */
package pl.draterel.store_logger.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import pl.draterel.store_logger.R
import unnamed.SpinnerItem
import unnamed.SpinnerItemAdapter
import unnamed.ViewIds

class SpinnerSearchEditText : TextInputEditText {
    /**
     * Index into dataItems; it stays 0 when no item has been chosen, even for an empty list.
     */
    @JvmField
    var selectedIndex = 0

    private var selectedItem: SpinnerItem? = null
    private var dataItems: List<SpinnerItem> = listOf()

    /**
     * All three constructors apply the same non-focusable, click-to-open setup.
     */
    constructor(context: Context) : super(context) {
        isFocusableInTouchMode = false
        isFocusable = false
        isLongClickable = false
        setOnClickListener { showSearchDialog() }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isFocusableInTouchMode = false
        isFocusable = false
        isLongClickable = false
        setOnClickListener { showSearchDialog() }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        isFocusableInTouchMode = false
        isFocusable = false
        isLongClickable = false
        setOnClickListener { showSearchDialog() }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; if none is found it returns null,
     * and no dialog is shown.
     */
    private fun getActivity(): Activity? {
        var context = context
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    /**
     * The list is returned as the caller's T with no per-element check; SearchTextWatcher reads it
     * as SpinnerItem.
     */
    fun <T>getItems():List<T> {
        return dataItems as List<T>
    }

    private fun showSearchDialog() {
        getActivity()?.let {
            val b = AlertDialog.Builder(it)
            val view = View.inflate(getActivity(), R.layout.dialog_spinner_search, null)
            b.setView(view)
            val dialog = b.create()
            // This adapter starts with every item and is shared with SearchTextWatcher, which
            // rewrites its contents on each search edit.
            val adapter = SpinnerItemAdapter(context, R.layout.item_name)
            dataItems.forEach {
                adapter.add(it)
            }
            val listView = view.findViewById<ListView>(ViewIds.listView)
            val editText = view.findViewById<EditText>(ViewIds.editText)
            listView.adapter = adapter
            // The position indexes the adapter, which the search may have filtered, so
            // selectedIndex is taken from the item's place in dataItems.
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val previousIndex = selectedIndex
                val item: SpinnerItem? = adapter.getItem(position) as SpinnerItem?

                selectedItem = item
                // For items A, B, C filtered down to C, the position is 0 but selectedIndex
                // becomes 2; because the lookup compares identity, a missing item yields -1.
                selectedIndex = dataItems.indexOfFirst { it === item }
                setText(item.toString())
                dialog.dismiss()
            }
            // Each opening of the dialog gets its own adapter and watcher.
            editText.addTextChangedListener(SearchTextWatcher(adapter, this))
            dialog.show()
        }
    }

    /**
     * With the default flag and a non-empty list, the first item is selected. Otherwise the
     * previous selectedItem and selectedIndex are kept, even if they fall outside the new list.
     */
    fun setDataItems(items: List<SpinnerItem>, selectSingleItem:Boolean = true) {
        dataItems = items
        if(selectSingleItem && items.isNotEmpty()){
            setText(items[0].toString())
            selectedItem = items[0]
            selectedIndex = 0
        }
    }


    /**
     * An index outside dataItems throws IndexOutOfBoundsException before any state changes.
     */
    fun setSelectedItemAt(index:Int) {
        val item = dataItems[index]
        selectedItem = item
        selectedIndex = index
        setText(item.toString())
    }

    fun setSelectedItemAtWithCallback(index:Int) {
        val item = dataItems[index]
        selectedItem = item
        selectedIndex = index
        setText(item.toString())
    }
    /**
     * On an empty dataItems, last() throws NoSuchElementException.
     */
    fun setSelectedLastItem() {

        selectedItem = dataItems.last()
        selectedIndex = dataItems.size - 1
        setText(selectedItem.toString())
    }

}
