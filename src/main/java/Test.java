/*
 * URL-encodes a string as ISO-8859-1, then turns the escapes for six Latin-1 letters back into the
 * raw characters. encode and SemiURLEncoder.encode have the same body, and main prints one sample
 * result.
 */
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Test {

    /**
     * Kopia av java.net.URLEncoder.encode(String) med nagra valda omkodningar
     * back.
     * Tar bort kodningen av:
     *  "%c4"
     *  "%c5"
     *  "%d6"
     *  "%e4"
     *  "%e5"
     *  "%f6"
     */
    public static String encode(String s)
    {
	String s2= URLEncoder.encode(s, StandardCharsets.ISO_8859_1);
	StringBuffer sb= new StringBuffer(s2.length());
	for(int i= 0, l= s2.length();i < l;++i)
        {
	    char c= s2.charAt(i);

	    if(c == '%')
	    {
		// This assumes URLEncoder always writes two hex digits after '%'. A literal '%' in the
		// input is itself escaped, so it never reaches here unescaped.
		String hex= s2.substring(i + 1, i + 3);
		int j= Integer.parseInt(hex, 16);
		switch(j)
		{
		    case 196:	// "%c4"
		    case 197:	// "%c5"
		    case 228:	// "%e4"
		    case 229:	// "%e5"
		    case 214:	// Ö - "%d6"
		    case 246:	// ö - "%f6"
			{
			    sb.append((char)j);
			    // Skips both hex digits. For example, "Å" encodes to "%C5", j is 197, and 'Å' is
			    // appended instead of three characters.
			    i+= 2;
			    break;
			}
		    default:
			{
			    // Only the '%' is copied here; the two hex digits are copied on the next
			    // iterations.
			    sb.append(c);
			}
		}
	    }
	    else
	    {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    static class SemiURLEncoder
    {

	public static String encode(String s)
	{
	    String s2= URLEncoder.encode(s, StandardCharsets.ISO_8859_1);
	    StringBuffer sb= new StringBuffer(s2.length());
	    for(int i= 0, l= s2.length();i < l;++i)
	    {
		char c= s2.charAt(i);

		if(c == '%')
		{
		    String hex= s2.substring(i + 1, i + 3);
		    int j= Integer.parseInt(hex, 16);
		    switch(j)
		    {
			case 196:	// Ä
			case 197:	// Å
			case 228:	// ä
			case 229:	// å
			case 214:	// Ö
			case 246:	// ö
			    {
				sb.append((char)j);
				i+= 2;
				break;
			    }
			default:
			    {
				sb.append(c);
			    }
		    }
		}
		else
		{
		    sb.append(c);
		}
	    }
	    return sb.toString();
	}

    }


    public static void main(String[] argv)
    {
	System.out.println(Test.encode("puffo&miffoÅÄÖ%&åäömiffo"));
    }
}
