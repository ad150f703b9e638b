/*
 * Times two ways of passing Integer objects to Java serialization: writing the elements of a
 * prefilled array, and writing newly created Integers. Each line printed shows elapsed
 * milliseconds and the value from the spy stream's getCountOff. main runs the rounds. Each round
 * clears the array, requests garbage collection, sleeps, and then calls initData. initData
 * rebuilds the array and the output stream chain, and it must run before dummy because objOut
 * starts out null.
 */
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Random;

import nu.pelbenia.fia.DummyOutputStream;
import nu.pelbenia.io.SpyOutputStream;

class ObjTest
{

  static int MAX= 10;
  static long start= System.currentTimeMillis();
  static Random random= new Random();
  static Integer[] data= new Integer[0];
  static OutputStream dummyOut= null;
  static ObjectOutputStream objOut= null;
  static SpyOutputStream spyOut= null;

  static void initData()
  {
    print("(init)");
    data= new Integer[MAX];
    for(int i= 0; i < MAX; i++)
    {
      data[i]= new Integer(i);
    }
    try
    {
      dummyOut= new DummyOutputStream();
      spyOut= new SpyOutputStream(dummyOut);
      objOut= new ObjectOutputStream(spyOut);
      print("init: wrote " + spyOut.getCountOff());
    }
    catch(IOException ioe)
    {
      // Building the ObjectOutputStream can throw IOException. Here that becomes an unchecked
      // InternalError.
      throw new InternalError();
    }
    print("(init done (" + MAX + "))");
  }
  
  
  static void clearData()
  {
    print("(clear)");
    data= new Integer[0];
    print("(clear done)");
  }


  public static void main(String[] args)
    throws Exception
  {
    int round= 0;
    int rounds= 5;
    int iterations= 3;
    while(round < rounds)
    {
      round++;
      int i= 0;
      // Because initData builds a new ObjectOutputStream each round, the stream's table of objects
      // it has already written starts empty each round.
      clearData();
      System.gc();
      Thread.sleep(500);
      initData();
      while(i < iterations)
      {
        i++;

        print("Start.");
  
        print("array referencing");
        for(int j= 0; j  < MAX; j++)
        {
          dummy(data[j]);
        }
        print("wrote " + spyOut.getCountOff() + " bytes");
        print("array referencing done");
  
        print("object creation");
        // Each new Integer is a distinct instance, so none of them matches an object the stream
        // has already written.
        for(int j= 0; j  < MAX; j++)
        {
          dummy(new Integer(j));
        }
        print("wrote " + spyOut.getCountOff() + " bytes");
        print("object creation done");
  
        print("End.");
      }
    }

  }

  static long lastp= 0L;
  /**
   * The first column is milliseconds since start; the second is the gap since the previous print.
   * For example, prints at 100 and 350 give "350\t250".
   */
  static void print(String s)
  {
    long ts= System.currentTimeMillis();
    long dt= ts-start;
    System.out.println(dt + "\t" + (dt-lastp) + "\t" + s);
    lastp= ts-start;
  }


  static boolean dummy(Object o)
    throws IOException
  {
    objOut.writeObject(o);
    return true;
  }


}
