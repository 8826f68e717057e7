///////////////////////////////////////////////////////////////////////////////////////////
///////// CLASS Rect
///////////////////////////////////////////////////////////////////////////////////////////
public class Rect{
	/**
	 * Empty rectangle at the origin.
	 */
	public Rect(){ this(0,0,0,0); }
	public Rect(int left, int top, int width, int height) { 
		set(left, top, width, height);
	}
	public Rect(Rect other) {
		copyFrom(other);
	}

	public void copyFrom(Rect other) {
		left   = other.left;
		top    = other.top;
		width  = other.width;
		height = other.height;
	}

	public void set(int left, int top, int width, int height) {
		this.left   = left;
		this.top    = top;
		this.width  = width;
		this.height = height;
	}
	
	/**
	 * Edges are exclusive: (0,0,10,10) and (10,0,5,5) only touch, since 10 > 10 fails, so they do
	 * not intersect.
	 */
	public boolean intersects(Rect other) {
		return (left < other.left + other.width && 
				top  < other.top + other.height && 
				left + this.width > other.left  && 
				top  + this.height > other.top);
	}
	
	/**
	 * Bounding box of both; an empty rectangle still counts its corner, so (0,0,0,0) with
	 * (5,5,2,2) gives (0,0,7,7).
	 */
	public void unionWith(Rect other) {
		int left   = this.left;
		int right  = this.left + this.width;
		int top    = this.top;
		int bottom = this.top + this.height;
		
		right = other.left + other.width > right? other.left + other.width : right;
		bottom = other.top + other.height > bottom? other.top + other.height : bottom;
		left = other.left < left? other.left : left;
		top = other.top < top? other.top : top;
		
		this.left   = left;
		this.top    = top;
		this.width  = right - left;
		this.height = bottom - top;
	}
	
	public void intersectWith(Rect other) {
		intersect(other.left, other.top, other.width, other.height);
	}

	/**
	 * Keeps the overlap, e.g. (0,0,10,10) with (5,5,10,10) gives (5,5,5,5); no overlap resets all
	 * four fields to 0.
	 */
	public void intersect(int _left, int _top, int _width, int _height) {		
		int left   = this.left;
		int right  = this.left + this.width;
		int top    = this.top;
		int bottom = this.top + this.height;
		
		right = _left + _width < right ? _left + _width : right;
		bottom = _top + _height < bottom? _top + _height : bottom;
		left = _left > left? _left : left;
		top = _top > top? _top : top;

		this.left   = left;
		this.top    = top;
		this.width  = right - left;
		this.height = bottom - top;
		
		if(this.width <= 0 || this.height <= 0) {
			this.width = this.height = this.left = this.top = 0;
		}
	}
	
	/**
	 * Equal when all four fields match.
	 */
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		
		if(obj == null || !(obj instanceof Rect))
	    {
			return false;
	    }
		
		Rect rObj = (Rect)obj;
		return left == rObj.left && top == rObj.top && width == rObj.width && height == rObj.height;
	}

	/**
	 * right = left + width and bottom = top + height lie just outside the rectangle.
	 */
	public int left;
	public int top;
	public int width;
	public int height;	
}
