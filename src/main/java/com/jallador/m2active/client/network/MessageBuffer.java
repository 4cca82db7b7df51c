/*
 * Fixed-size receive buffer that counts filled bytes. advance adds to readCount, remaining is
 * capacity minus readCount, and isFull holds once the two are equal.
 */
package com.jallador.m2active.client.network;

public class MessageBuffer
{
   private byte[]  data;
   private int     readCount = 0;
   private int     capacity = 0;
   
   public MessageBuffer(int size)
   {
      data = new byte[size];
      capacity = size;
   }
   
   public byte[] getData()
   {
      return data;
   }
   
   public int getReadCount()
   {
      return readCount;
   }
   
   public void advance(int count)
   {
      readCount += count;
   }
   
   public int remaining()
   {
      return capacity - readCount;
   }
   
   public boolean isFull()
   {
      return readCount == capacity;
   }
}
