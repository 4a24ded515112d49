// Stand-in for the ui toolkit's button and label: a tap on the button dispatches its onClick.
package widget

import rs.lib.mp.event.Signal

class Button {
    var name: String? = null
    val onClick = Signal<Any?>()
    private var skin: Any? = null
    private var label: Label? = null

    fun setup() {
        label = Label()
    }

    fun setSkin(skin: Any) {
        this.skin = skin
    }

    fun label() = checkNotNull(label) { "Button not set up" }
}

class Label {
    var text = ""
        private set

    fun setText(text: String) {
        this.text = text
    }
}
