/*
 * Holds AudioInfo entries and hands out those that belong to a given track.
 */
package com.dornero.uvs.core.mediashare;

import java.util.ArrayList;

public class RaiCollection
{
	private ArrayList<AudioInfo> infos = new ArrayList<AudioInfo>();

	public RaiCollection()
	{}

	public void add( AudioInfo rai )
	{
		infos.add( rai );
	}

	public void clear()
	{
		infos.clear();
	}

	public boolean hasInfos()
	{
		return infos.size() > 0;
	}

	/**
	 * Builds a new list on each call, in insertion order; it is empty when no entry matches, which
	 * determineAudioCodec treats as a track with no candidates.
	 */
	public ArrayList<AudioInfo> getInfosForTrack( int track )
	{
		ArrayList<AudioInfo> retval = new ArrayList<AudioInfo>();

		for ( AudioInfo rai : infos )
		{
			if ( rai.getTrack() == track )
			{
				retval.add( rai );
			}
		}

		return retval;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append( "RAIs(count" ).append( infos.size() ).append( ")=[ " );
		for ( AudioInfo rai : infos )
			sb.append( rai ).append( " " );

		sb.append( "]" );

		return sb.toString();
	}
}
