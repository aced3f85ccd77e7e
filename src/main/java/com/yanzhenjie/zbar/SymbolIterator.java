/*
 * Walks a chain of native symbols. The field holds the symbol to return next. Each call to next()
 * asks that symbol for its successor's handle, and handle 0 ends the chain.
 */
package com.yanzhenjie.zbar;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 用于符号的迭代器。
 */
public class SymbolIterator implements Iterator<Symbol> {
  private Symbol symbol;

  SymbolIterator(Symbol symbol) {
    this.symbol = symbol;
  }

  /**
   * 获取迭代器中的下一个符号。
   * 
   * @return 返回下一个符号。
   * @throws NoSuchElementException 迭代器已经没有元素了，异常抛出。
   */
  @Override
  public Symbol next() {
    Symbol current = symbol;
    if (current == null)
      throw new NoSuchElementException("access past end of SymbolIterator");

    long next = current.next();
    // A non-zero handle is wrapped in a new Symbol. Zero sets the field to null, so hasNext turns
    // false.
    if (next != 0)
      symbol = new Symbol(next);
    else
      symbol = null;
    return current;
  }

  /**
   * 是否有下一个元素。
   * 
   * @return 有则返回{@code true}，否则返回{@code false}。
   */
  @Override
  public boolean hasNext() {
    return symbol != null;
  }

  /**
   * 迭代器中不支持删除操作。
   * 
   * @throws UnsupportedOperationException 不支持的操作。
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException("SymbolIterator is immutable");
  }
}
