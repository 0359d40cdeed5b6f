package com.valtarix.mobietalkie.widget;

/**
 * Interaction state of a crop box. Only Grow makes CropWindow draw its resize handles.
 */
enum CropMode {
	None,

	Move,

	Grow
}
