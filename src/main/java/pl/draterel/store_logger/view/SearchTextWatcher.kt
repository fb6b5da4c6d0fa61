/*
 * Rebuilds a spinner adapter after each edit of the search box. It clears the adapter and refills
 * it from the owning SpinnerSearchEditText's full item list, either whole or filtered by prefix,
 * then notifies the list.
 */
package pl.draterel.store_logger.view

import android.text.Editable
import android.text.TextWatcher
import unnamed.SpinnerItem
import unnamed.SpinnerItemAdapter

class SearchTextWatcher(
    private val adapter: SpinnerItemAdapter,
    private val text: SpinnerSearchEditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        adapter.clear()
        // Text that is empty or whitespace-only restores every item in its original order.
        if (s == null || s.isBlank()) {
            text.getItems<SpinnerItem>().forEach {
                adapter.add(it)
            }
        } else {
            // Matches items whose name or alias starts with the typed text
            val searchItems = text.getItems<SpinnerItem>().filter {
                // Matching ignores case and requires a prefix: typing "ab" keeps "Abc" but not
                // "Cab". A null desc never matches.
                it.name.startsWith(s.toString(), ignoreCase = true) || it.desc?.startsWith(
                    s.toString(),
                    ignoreCase = true
                ) == true
            }
            searchItems.forEach {
                adapter.add(it)
            }
        }
        adapter.notifyDataSetChanged()

    }

}
