/*
 * Holds the description of one window in a screen composition: its type, bounds, stacking layer,
 * display, owning package and class, title, visibility, a sticky "before" flag and a priority.
 * Values are set field by field through setters, or copied in bulk from another instance with
 * copyFrom. They are read back through getters or the compact toString summary. The bounds Rect
 * belongs to the instance and is updated in place, never replaced.
 */
package com.dornero.uvs.core.composition;

import android.graphics.Rect;
import android.text.TextUtils;

public class WindowInfo
{
	private ScreenLayout.WindowType type = ScreenLayout.WindowType.UNKNOWN;
	private Rect bounds = new Rect();
	/**
	 * A value of -1 in layer or displayId means not yet assigned; it stays -1 until the matching
	 * setter runs.
	 */
	private int layer = -1;
	private int displayId = -1;
	private String packageName;	// application 이름
    private String className;
	private String title;
	private boolean visible;
	
	/**
	 * Once true it stays true, because only markBefore sets it and copyFrom can only OR it in.
	 */
	private boolean before = false;
	
	private int priority = 0;

	public WindowInfo(ScreenLayout.WindowType type)
	{
		setType(type);
	}
	
	
	/**
	 * Overwrites every field with the other window's values except before, which becomes true if
	 * either side had it, so a copy never clears an earlier mark. Bounds are copied into this
	 * object's own Rect, so later edits to the other window's bounds do not show up here.
	 */
	protected void copyFrom(WindowInfo other)
	{
		this.type = other.type;
		this.bounds.set(other.bounds);
		this.layer = other.layer;
		this.displayId = other.displayId;
		this.packageName = other.packageName;
        this.className = other.className;
		this.title = other.title;
		this.before = this.before || other.before;
		this.priority = other.priority;
		this.visible = other.visible;
	}
	

	public void setType(ScreenLayout.WindowType type)
	{
		this.type = type;
	}

	public ScreenLayout.WindowType getType()
	{
		return this.type;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public void setBounds(int x1, int y1, int x2, int y2)
	{
		this.bounds.set(x1, y1, x2, y2);
	}
	
	/**
	 * A null argument is ignored and the old bounds are kept.
	 */
	public void setBounds(Rect bounds)
	{
		if(bounds != null)
		{
			this.bounds.set(bounds);
		}
	}
	
	/**
	 * Returns the live internal Rect, so changing it changes this window's bounds.
	 */
	public Rect getBounds()
	{
		return this.bounds;
	}


	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getLayer()
	{
		return this.layer;
	}


	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}
	
	public String getPackageName()
	{
		return this.packageName;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}
	public String getClassName()
	{
		return this.className;
	}


	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getTitle()
	{
		return this.title;
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	/**
	 * A visible Application window prints as the type label, package, optional (class), "/title"
	 * and bounds. CustomPopup and PIP windows omit the title, other types print only the bounds,
	 * and an invisible window prints only an underscore.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append(type.getLabel()).append(" : ");
		if(isVisible())
		{
			if(type == ScreenLayout.WindowType.Application)
			{
				builder.append(this.packageName);
				if(!TextUtils.isEmpty(this.className))
				{
					builder.append("(").append(this.className).append(")");
				}
				builder.append("/").append(this.title).append(" ");
			}
			else if(type == ScreenLayout.WindowType.CustomPopup || type == ScreenLayout.WindowType.PIP)
			{
				builder.append(this.packageName);
				if(!TextUtils.isEmpty(this.className))
				{
					builder.append("(").append(this.className).append(")");
				}
				builder.append(" ");
			}
			builder.append(this.bounds);
			
			if(this.before)
			{
				builder.append("\tbefore");
			}
		}
		else
		{
			builder.append("_ ");
		}
		builder.append("}");
		return builder.toString();
	}


	public String getTypeName()
	{
		return this.type.name();
	}


	public void setDisplayId(int displayId)
	{
		this.displayId = displayId;
	}

	public int getDisplayId()
	{
		return this.displayId;
	}


	public void markBefore()
	{
		this.before = true;		
	}

	public int getPriority()
	{
		return priority;
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}
}
