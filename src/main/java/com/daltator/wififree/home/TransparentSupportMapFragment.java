package com.daltator.wififree.home;

/**
 * Base of the map screen: a HomeFragment whose subclass (CustomMapFragment) builds its own view and
 * hosts the map as a child SupportMapFragment, so nothing more is needed here.
 */
public class TransparentSupportMapFragment extends HomeFragment {
}
