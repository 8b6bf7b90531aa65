/*
 * Loads one locale's texts from a resource at the class-path root. It reads the resource character
 * by character into lines and splits each line at its first '=' into key and value.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The texts of one locale, read from a resource of key=value lines in UTF-8.
 */
public class TextBundle
{

    private Hashtable texts;

    public TextBundle(String name) throws IOException
    {
        InputStream is = getClass().getResourceAsStream((new StringBuffer("/")).append(name).toString());
        if(is == null)
            throw new IOException(name);
        texts = new Hashtable();
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do
        {
            c = reader.read();
            // End of stream also closes a line, so a last line without a trailing newline is still
            // stored; carriage returns are dropped, so CRLF files work.
            if(c == '\n' || c == -1)
            {
                String s = line.toString();
                int eq = s.indexOf('=');
                // Lines without '=' or starting with it are skipped, values may themselves contain
                // '=', and a later duplicate key overwrites the earlier one.
                if(eq > 0)
                    texts.put(s.substring(0, eq), s.substring(eq + 1));
                line.setLength(0);
            } else
            if(c != '\r')
            {
                line.append((char)c);
            }
        } while(c != -1);
        reader.close();
    }

    public String get(String key)
    {
        return (String)texts.get(key);
    }
}
