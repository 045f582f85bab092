/*
 * Callback that delivers a chosen province, city, county and street together in a single call.
 */
package com.quavavo.health.addressselector.widget;

import com.quavavo.health.addressselector.bean.City;
import com.quavavo.health.addressselector.bean.County;
import com.quavavo.health.addressselector.bean.Province;
import com.quavavo.health.addressselector.bean.Street;

public interface OnAddressSelectedListener {
    void onAddressSelected(Province province, City city, County county, Street street);
}
