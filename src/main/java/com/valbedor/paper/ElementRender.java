/*
 * Declares a single callback that receives each Element for rendering.
 */
package com.valbedor.paper;

public interface ElementRender {
    public void renderElement(Element ele);
}
