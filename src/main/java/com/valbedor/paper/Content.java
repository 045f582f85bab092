/*
 * Holds the ordered elements of a page and the type codes that select how each is drawn. Each list
 * access except size() synchronises on the list, so adds, copies, clears and rendering from
 * several threads do not interleave; renderNow keeps the lock for the whole pass.
 */
package com.valbedor.paper;

import java.util.LinkedList;

public abstract class Content {
	
	public static final int TEXT = 1;
	public static final int ECG_LEAD = 2;
	public static final int ECG_GRID = 3;
	public static final int LINE = 4;
	public static final int COLOR_RECT= 5;
	public static final int TIME_LINE = 6;
	public static final int IMAGE = 7;

	
	LinkedList<Element> elements = new LinkedList<Element>();
	
	public  void add(Element elm){
		
		synchronized(elements){
			elements.add(elm);
		}
	}
	
	/**
	 * Adds the same element objects to c, not copies, so changes to them show in both.
	 */
	public void copyElementsIntoContent(Content c){
	    if(c == null) return;	
		synchronized(elements){
			
			for(Element item : elements){
				c.add(item);
			}
		}
	    
	}
	
	public void renderNow(ElementRender render){
		
		synchronized(elements){
		
			for( Element elm : elements){
				render.renderElement(elm);
			}
		}
	}
	
	
	/**
	 * The caller's list receives references, not copies.
	 */
	public void copyElements(LinkedList<Element> elements){
		
		synchronized(this.elements){
			
			for(Element item : this.elements){
				elements.add(item);
			}
		}
	}
	
	public void clear(){
		
		synchronized(elements){
			elements.clear();
		}
	}
	
	public int size(){
		return elements.size();
	}
}
