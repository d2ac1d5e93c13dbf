/*
 * Keeps a ten-entry table of names, scores and levels in parallel static arrays, stores it as one
 * record in a record store, and sends a single score to a server over HTTP. initDefaults must run
 * first, because resetScores does nothing until the default arrays exist. load and save use the
 * same layout for each entry: a UTF name, an int score, then an int level. addScore keeps the
 * table sorted from highest to lowest score, which isHighScore relies on. submitScore serializes
 * the score, base64-encodes it, percent-encodes it onto the URL and parses a one-line reply.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class HighScores
{
	/**
	 * Looked up by urlEncode with the high and low nibble of each byte.
	 */
	private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static char[] BASE64_CHARS = new char[64];
	/**
	 * Fills the standard base64 alphabet: indexes 0-25 are A-Z, 26-51 are a-z, 52-61 are the
	 * digits, 62 is '+' and 63 is '/'.
	 */
	static
	{
		int i = 0;
		for( char ch = 'A'; ch <= 'Z'; ch++ )
		{
			BASE64_CHARS[i++] = ch;
		}
		for( char ch = 'a'; ch <= 'z'; ch++ )
		{
			BASE64_CHARS[i++] = ch;
		}
		for( char ch = '0'; ch <= '9'; ch++ )
		{
			BASE64_CHARS[i++] = ch;
		}
		BASE64_CHARS[i++] = '+';
		BASE64_CHARS[i] = '/';
	}

	private static String[] defaultNames;

	private static int[] defaultScores;

	public static String defaultName;

	/**
	 * Index 0 holds the best entry, and the same index in scores and levels belongs to the same
	 * entry.
	 */
	private static String[] names;

	private static int[] scores;

	private static int[] levels;

	/**
	 * Every default slot gets the same name, and every default score is 0 because a new int array
	 * starts zeroed.
	 */
	public static void initDefaults()
	{
		defaultNames = new String[10];
		String name = GameLib.getString( "DEFN" );
		for( int i = 0; i < 10; i++ )
		{
			defaultNames[i] = name;
		}

		defaultScores = new int[10];
		defaultName = GameLib.getString( "DEFN" );

		resetScores();
	}

	public static void load()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore( "highscores4", true );
			// A newly created store has no records, so the table falls back to the defaults.
			if( store.getNumRecords() == 0 )
			{
				resetScores();
				return;
			}

			byte[] data = store.getRecord( 1 );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
			names = new String[10];
			scores = new int[10];
			levels = new int[10];
			for( int i = 0; i < 10; i++ )
			{
				names[i] = dis.readUTF();
				scores[i] = dis.readInt();
				levels[i] = dis.readInt();
			}
		}
		catch( Exception ex )
		{
		}
		finally
		{
			// Runs on every path, including the early return for an empty store, so the store is
			// always closed.
			if( store != null )
			{
				try
				{
					store.closeRecordStore();
				}
				catch( Exception e )
				{
				}
			}
		}
	}

	public static void resetScores()
	{
		if( defaultNames == null || defaultScores == null )
		{
			return;
		}

		names = new String[10];
		scores = new int[10];
		levels = new int[10];
		// Only the first ten passes write. k and j are clamped so that a shorter default array
		// repeats its last entry.
		for( int i = 0; i < 20; i++ )
		{
			int k = i % 10;
			if( k >= defaultNames.length )
			{
				k = defaultNames.length - 1;
			}
			int j = i;
			if( i >= defaultScores.length )
			{
				j = defaultScores.length - 1;
			}
			if( i < 10 )
			{
				names[i] = defaultNames[k];
				scores[i] = defaultScores[j];
				levels[i] = 0;
			}
		}
	}

	public static void save()
	{
		// Nothing is written until load or resetScores has built the arrays.
		if( names == null || scores == null || levels == null )
		{
			return;
		}

		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore( "highscores4", true );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			for( int i = 0; i < 10; i++ )
			{
				dos.writeUTF( names[i] );
				dos.writeInt( scores[i] );
				dos.writeInt( levels[i] );
			}
			byte[] data = baos.toByteArray();
			dos.close();

			// The first save adds the store's first record, which gets ID 1. That is the ID load
			// reads and later saves overwrite.
			if( store.getNumRecords() == 0 )
			{
				store.addRecord( data, 0, data.length );
			}
			else
			{
				store.setRecord( 1, data, 0, data.length );
			}
		}
		catch( Exception ex )
		{
		}
		finally
		{
			if( store != null )
			{
				try
				{
					store.closeRecordStore();
				}
				catch( Exception e )
				{
				}
			}
		}
	}

	/**
	 * scores[9] is the lowest kept score because the table is sorted in descending order. A score
	 * equal to it does not qualify.
	 */
	public static boolean isHighScore( int score )
	{
		if( score > scores[9] )
		{
			return true;
		}
		return false;
	}

	/**
	 * Takes the player name from GameScreen.playerName and does not persist anything; save must be
	 * called separately.
	 */
	public static boolean addScore( int score, int level )
	{
		if( !isHighScore( score ) )
		{
			return false;
		}

		int i = 9;
		String[] sNames = names;
		int[] sScores = scores;
		int[] sLevels = levels;
		// Shifts lower entries down one slot until the new score is no longer greater. For
		// example, with scores 100,90,...,10 and a new score of 35, slots 9 and 8 take 20 and 30,
		// the loop stops at 40, 35 goes into slot 7 and the old 10 drops off. Ties stay below the
		// existing entry.
		while( i > 0 && score > sScores[i - 1] )
		{
			sScores[i] = sScores[i - 1];
			sNames[i] = sNames[i - 1];
			sLevels[i] = sLevels[i - 1];
			i--;
		}
		sNames[i] = GameScreen.playerName;
		sScores[i] = score;
		sLevels[i] = level;

		return true;
	}

	/**
	 * Returns the live array rather than a copy, so changes made by a caller alter the table.
	 */
	public static int[] getScores()
	{
		return scores;
	}

	public static int[] getLevels()
	{
		return levels;
	}

	public static String[] getNames()
	{
		return names;
	}

	// Counts the characters of the app property that share no bits with the key
	// and folds that count into the returned value, which is also stored under the key.
	static int verifyProperty( MIDlet midlet, Hashtable h )
	{
		int result = GameScreen.randomSeed();
		try
		{
			String encodeKey = new String( GameScreen.encodedKeyH );
			String property;
			// A missing property makes length() throw. The exception is caught and the seed value
			// is returned unchanged.
			byte bProperty[] = new byte[( property = midlet.getAppProperty( encodeKey ) ).length()];
			int k = 0;
			for( int i = 0, count = 0; i < bProperty.length; i++, count++ )
			{
				if( count >= encodeKey.length() )
				{
					count = 0;
				}
				bProperty[i] = (byte)( encodeKey.charAt( count ) & property.charAt( i ) );
				if( bProperty[i] == 0 )
				{
					k++;
				}
			}

			// For example, k = 3, a key length of 8 and a seed of 5 give -(24) - 5 = -29.
			result = -( k * encodeKey.length() ) - result;
			h.put( encodeKey, "" + result );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the four integers from the reply. It returns null on a non-200 response, on a reply
	 * without exactly four tokens, or on any exception before parsing.
	 */
	public static int[] submitScore( String id, String nickname, int score, int extra1, int extra2, String serverUrl )
	{
		int[] result = null;
		HttpConnection c = null;
		InputStream is = null;
		try
		{
			// prepare the string data
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			// The payload is the int 1, extra2, id, nickname and score, followed by the checksum
			// string of id, extra2, nickname and score concatenated in that order.
			dos.writeInt( 1 );
			dos.writeInt( extra2 );
			dos.writeUTF( id );
			dos.writeUTF( nickname );
			dos.writeInt( score );
			dos.writeUTF( Checksum.compute( id + extra2 + nickname + score ) );
			dos.close();
			byte[] encodedData = baos.toByteArray();

			// send the HTTPRequest   
			c = (HttpConnection)Connector.open( serverUrl + urlEncode( new String( base64Encode( encodedData, encodedData.length ) ) ), Connector.READ, true );
			c.setRequestMethod( HttpConnection.GET );
			c.setRequestProperty( "Connection", "close" );
			is = c.openInputStream();
			if( c.getResponseCode() == HttpConnection.HTTP_OK )
			{
				StringBuffer sb = new StringBuffer();
				while( true )
				{
					// Reads only the first line of the reply, stopping at a newline or at the end
					// of the stream.
					int nextChar = utf8Read( is );
					if( nextChar == '\n' || nextChar == -1 )
					{
						break;
					}
					sb.append( (char)nextChar );
				}
				String[] tokens;
				if( ( tokens = GameLib.split( sb.toString(), '|' ) ) != null && tokens.length == 4 )
				{
					result = new int[4];
					for( int k = 0; k < 4; k++ )
					{
						result[k] = Integer.parseInt( tokens[k] );
					}
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream and the connection are released on every path, a failed reply too.
			try
			{
				if( is != null ) is.close();
				if( c != null ) c.close();
			}
			catch( Exception e )
			{
			}
		}
		return result;
	}

	/**
	 * Reads one UTF-8 encoded character, or -1 at the end of the stream
	 */
	private static int utf8Read( InputStream is )
			throws IOException
	{
		int b1;
		if( ( b1 = is.read() ) == -1 )
		{
			return -1;
		}
		b1 &= 0xFF;
		// Bytes below 0x80 are single characters, lead bytes below 0xE0 start two-byte sequences,
		// and all others are treated as three-byte sequences. For example, C3 A9 gives (0x03 << 6)
		// | 0x29 = 0xE9.
		if( b1 < 128 )
		{
			return (char)b1;
		}
		else if( b1 < 224 )
		{
			int b2 = is.read() & 0x3F;
			int result = ( ( b1 & 0x1F ) << 6 ) | b2;
			return (char)result;
		}
		else
		{
			int b2 = is.read() & 0x3F;
			int b3 = is.read() & 0x3F;
			int result = ( ( b1 & 0x0F ) << 12 ) | ( ( b2 & 0x3F ) << 6 ) | b3;
			return (char)result;
		}
	}



	/**
	 * Percent-encodes every byte of the string's UTF-8 form
	 */
	private static String urlEncode( String s )
	{
		StringBuffer sb = new StringBuffer();
		byte[] bytes = null;
		try
		{
			// writeUTF prefixes two length bytes, which are skipped below
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			dos.writeUTF( s );
			bytes = baos.toByteArray();
			dos.close();
		}
		catch( Exception ignored )
		{
		}
		// Every byte becomes three characters. For example, 'A' (0x41) becomes "%41", so base64
		// input triples in length.
		for( int i = 2; i < bytes.length; i++ )
		{
			sb.append( "%" ).append( HEX_DIGITS[( bytes[i] & 0xF0 ) >> 4] ).append( HEX_DIGITS[bytes[i] & 0x0F] );
		}
		return sb.toString();
	}

	/**
	 * Encodes a byte[] into BASE64 characters
	 */
	private static char[] base64Encode( byte[] bytes, int length )
	{
		// dataChars is the number of output characters that carry data, that is ceil(4n/3);
		// positions at or past it become '='. For example, 4 bytes give an 8-character array with
		// dataChars 6, so the output ends in "==". 5 bytes give 7, so only the last position
		// is '='.
		int dataChars = ( ( length << 2 ) + 2 ) / 3;
		char[] base64 = new char[4 * ( ( length + 2 ) / 3 )];
		for( int i = 0, j = 0; i < length; )
		{
			int b1 = bytes[i++] & 0xFF;
			int b2 = ( i < length ? bytes[i++] & 0xFF : 0 );
			int b3 = ( i < length ? bytes[i++] & 0xFF : 0 );
			int c1 = b1 >>> 2;
			int c2 = ( ( b1 & 0x03 ) << 4 ) | ( b2 >>> 4 );
			int c3 = ( ( b2 & 0x0F ) << 2 ) | ( b3 >>> 6 );
			int c4 = b3 & 0x3F;
			base64[j++] = BASE64_CHARS[c1];
			base64[j++] = BASE64_CHARS[c2];
			base64[j] = ( j < dataChars ? BASE64_CHARS[c3] : '=' );
			j++;
			base64[j] = ( j < dataChars ? BASE64_CHARS[c4] : '=' );
			j++;
		}
		return base64;
	}
}
