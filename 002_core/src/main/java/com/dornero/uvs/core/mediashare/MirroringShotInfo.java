/*
 * Describes one mirroring scene: an id, preview and mirror rectangles, rotations, quality and a
 * legacy flag. It travels between devices as Base64 text of Java serialization. Rect fields are
 * transient, so serialize first copies them into RectSnapshot fields, and deserialize rebuilds the
 * Rects from those snapshots. deserialize accepts no classes in the stream other than this one and
 * RectSnapshot.
 */
package com.dornero.uvs.core.mediashare;

import android.graphics.Rect;

import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class MirroringShotInfo
	implements Serializable
{
	private int id;
	/**
	 * Transient, so it is not written directly; previewSnapshot carries its serialized form.
	 */
	private transient Rect previewRect = new Rect();
	private RectSnapshot previewSnapshot = new RectSnapshot();
	private transient Rect mirrorRect = new Rect();
	private RectSnapshot mirrorSnapshot = new RectSnapshot();
	private int mirrorRotation = 0;
	private int sourceRotation = 0;
	private int quality = 0;
	private boolean legacy = false;

	// Constructor
	public MirroringShotInfo()
	{
		// The preview defaults to 480 by 800 at the origin, and the mirror rectangle starts empty.
		previewRect.set(0, 0, 480, 800);
	}

	// Copy Constructor
	public MirroringShotInfo(MirroringShotInfo msi)
	{
		this.id = msi.id;
		this.previewRect.set(msi.previewRect);
		this.mirrorRect.set(msi.mirrorRect);
		this.mirrorRotation = msi.mirrorRotation;
		this.sourceRotation = msi.sourceRotation;
		this.quality = msi.quality;
		this.legacy = msi.legacy;
	}

	public static final class RectSnapshot
		implements Serializable
	{
		int left;
		int right;
		int top;
		int bottom;
	}

	private static void toSnapshot( Rect r, RectSnapshot rs )
	{
		rs.left = r.left;
		rs.right = r.right;
		rs.bottom = r.bottom;
		rs.top = r.top;
	}

	private static void fromSnapshot( RectSnapshot rs, Rect r )
	{
		r.left = rs.left;
		r.right = rs.right;
		r.top = rs.top;
		r.bottom = rs.bottom;
	}

	public MirroringShotInfo copy()
	{
		return new MirroringShotInfo( this );
	}

	public void setId( final int value )
	{
		id = value;
	}

	/**
	 * The caller's Rect is stored by reference, so the caller's later changes to it show here; the
	 * same holds for setMirrorRect.
	 */
	public void setPreviewRect( Rect value )
	{
		previewRect = value;
	}

	public void setMirrorRect( Rect value )
	{
		mirrorRect = value;
	}

	public void setMirrorRotation( final int value )
	{
		mirrorRotation = value;
	}

	public void setSourceRotation( final int value )
	{
		sourceRotation = value;
	}

	public void setLegacy( final boolean value )
	{
		legacy = value;
	}

	public Rect getPreviewRect()
	{
		return previewRect;
	}

	public Rect getMirrorRect()
	{
		return mirrorRect;
	}

	public int getMirrorRotation()
	{
		return mirrorRotation;
	}

	public int getSourceRotation()
	{
		return sourceRotation;
	}

	public int getId()
	{
		return id;
	}

	public boolean isLegacy()
	{
		return legacy;
	}

	/**
	 * Rect.equals compares the four coordinates, so separate but identical rectangles count as the
	 * same preview.
	 */
	public boolean hasSamePreview( MirroringShotInfo that )
	{
		return previewRect.equals( that.previewRect );
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "msi=[" );
		sb.append( "id=" ).append( id );
		sb.append( ", " ).append( "P=(" ).append( previewRect );
		sb.append( ")" ).append( ", " ).append( "M=(" ).append( mirrorRect );
		sb.append( ")" ).append( ", " ).append( "Rm=" ).append( mirrorRotation );
		sb.append( ")" ).append( ", " ).append( "Rs=" ).append( sourceRotation );
		sb.append( ", " ).append( "Q=" ).append( quality );
		sb.append( ", old=" ).append( legacy );
		sb.append( "]" );
		return sb.toString();
	}

	/**
	 * Overwrites the scene's snapshot fields as a side effect, and returns null if writing fails
	 * with an IOException.
	 */
	public static String serialize( MirroringShotInfo scene )
	{
		String result = null;
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		try
		{
			java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream( bos );
			toSnapshot( scene.previewRect, scene.previewSnapshot );
			toSnapshot( scene.mirrorRect, scene.mirrorSnapshot );
			oos.writeObject( scene );

			byte[] data = bos.toByteArray();
			result = android.util.Base64.encodeToString( data, android.util.Base64.NO_WRAP );
		}
		catch ( java.io.IOException e )
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null on stream, class or IO errors. Base64.decode throws IllegalArgumentException on
	 * malformed input, and that is not caught here.
	 */
	public static MirroringShotInfo deserialize( String scene )
	{
		byte[] data = android.util.Base64.decode( scene, android.util.Base64.NO_WRAP );

		java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream( data );
		java.io.ObjectInputStream ois;
		try
		{
			ois = new java.io.ObjectInputStream( bis )
			{
				@Override
				protected Class<?> resolveClass( java.io.ObjectStreamClass desc ) throws IOException, ClassNotFoundException
				{
					String name = desc.getName();
					// Any other class name raises InvalidClassException; as an IOException it is
					// caught below, so the result is null.
					if ( !name.equals( MirroringShotInfo.class.getName() ) && !name.equals( RectSnapshot.class.getName() ) )
						throw new java.io.InvalidClassException( name, "unexpected class in stream" );
					return super.resolveClass( desc );
				}
			};
			MirroringShotInfo msi = (MirroringShotInfo) ois.readObject();
			// Deserialization leaves transient fields null, because field initializers do not run,
			// so new Rects must be created before the snapshots are copied in.
			msi.previewRect = new Rect();
			msi.mirrorRect = new Rect();
			fromSnapshot( msi.previewSnapshot, msi.previewRect );
			fromSnapshot( msi.mirrorSnapshot, msi.mirrorRect );
			return msi;
		}
		catch ( StreamCorruptedException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		} catch ( ClassNotFoundException e )
		{
			e.printStackTrace();
		}
		return null;
	}
}
