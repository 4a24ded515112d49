/*
 * Colors and builds a cat's armature parts. A palette is chosen at random or by index from five
 * stored body and stripe color pairs. The chosen colors are applied only when createPart builds a
 * part: the Profile pose tints every named limb, head, body and tail slot, while the SitUp and
 * SitDown poses tint one body slot and one stripe slot. Every built part is mirrored horizontally.
 */
package cat

import armature.Armature
import armature.ArmatureFactory
import creature.CreatureBody
import randomutil.randomElement
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

class CatBody(cat: Cat, armatureFactory: ArmatureFactory) : CreatureBody(cat, armatureFactory) {

	private var bodyColor: Int = 0
	private var stripeColor: Int = 0

	fun pickRandomColor() {
		val palette = randomElement(palettes)
		bodyColor = palette.bodyColor
		stripeColor = palette.stripeColor
	}

	fun setPalette(index: Int) {
		// Throws if index is outside 0..4, the range of the five palette entries.
		val palette = palettes[index]
		bodyColor = palette.bodyColor
		stripeColor = palette.stripeColor
	}

	private fun colorAllParts(armature: Armature) {
		colorPart(armature, "Head")
		colorPart(armature, "Body")
		colorPart(armature, "Tail")
		colorPart(armature, "L11")
		colorPart(armature, "L12")
		colorPart(armature, "L13")
		colorPart(armature, "L14")
		colorPart(armature, "L21")
		colorPart(armature, "L22")
		colorPart(armature, "L23")
		colorPart(armature, "L24")
		colorPart(armature, "L31")
		colorPart(armature, "L32")
		colorPart(armature, "L33")
		colorPart(armature, "L41")
		colorPart(armature, "L42")
		colorPart(armature, "L43")
	}

	/**
	 * If the slot's display is a container, its "body" child (when present) receives the body
	 * color and its "stripe" child is hidden or tinted; otherwise the slot display itself gets the
	 * body color.
	 */
	private fun colorPart(armature: Armature, s: String) {
		var display = armature.getSlot(s).getDisplay() as DisplayObject
		if (display is Container) {
			val container = display
			val child = container.getChildByNameOrNull("body")
			if (child != null) {
				display = child
			}
			val stripe = container.getChildByNameOrNull("stripe")
			if (stripe != null) {
				stripe.isVisible = stripeColor != -1
				if (stripe.isVisible) {
					stripe.setColor(stripeColor)
				}
			}
		}
		display.setColor(bodyColor)
	}

	private fun colorStripedParts(armature: Armature) {
		val bodyContainer = armature.getSlot("body").getDisplay() as DisplayObject
		val stripeSlot = armature.getSlot("stripe")
		val stripeContainer = stripeSlot.getDisplay() as DisplayObject
		bodyContainer.setColor(bodyColor)
		// Hidden when the palette has no stripe, so the following check skips tinting it.
		stripeSlot.setVisible(stripeColor != -1)
		if (stripeSlot.isVisible()) {
			stripeContainer.setColor(stripeColor)
		}
	}

	override fun createPart(partName: String): Armature {
		val armature = getArmatureFactory().buildArmature(partName)
		val display = armature.getDisplay()
		// Negating scaleX mirrors the armature horizontally; parts other than the three poses
		// below are returned uncolored.
		display.scaleX *= -1
		when (partName) {
			"Profile" -> colorAllParts(armature)
			"SitUp" -> colorStripedParts(armature)
			"SitDown" -> colorStripedParts(armature)
		}
		return armature
	}

	companion object {

		private var nextIndex = 0

		/**
		 * Each index takes the counter's next value in declaration order, giving 0 through 4.
		 */
		private val firstIndex = nextIndex++
		@JvmField
		val secondIndex = nextIndex++
		private val thirdIndex = nextIndex++
		private val fourthIndex = nextIndex++
		@JvmField
		val fifthIndex = nextIndex++

		// body and stripe colors, a stripe color of -1 hides the stripe
		private val palettes: Array<ColorPair> by lazy {
			val list = ArrayList<ColorPair>().apply {
				add(ColorPair(0xd59a56, 0xc9772d))
				add(ColorPair(0x8a8a8a, 0x707070))
				add(ColorPair(0xdddddd, 0xaaaaaa))
				add(ColorPair(0xeeeeee))
				add(ColorPair(0x303030))
			}
			list.toTypedArray()
		}
	}
}
