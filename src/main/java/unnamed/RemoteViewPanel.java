/*
 * Shows a remote screen in a panel and forwards local keyboard and mouse input to the remote
 * session. Key presses and releases are first remapped by translateKeyEvent. They then go to
 * matchShortcut, which runs a configured shortcut, holds the event in a queue while a shortcut
 * sequence is partly matched, or flushes the queue and passes the event on to handleKeyEvent,
 * which sends key codes through session.keySender. Mouse events are converted with ScaleHelper and
 * checked against the view rectangle that syncFromDisplay refreshes, then update the inputHandler
 * button mask and pointer, and nothing is sent until a click has calibrated the pointer. The four
 * timers stay null until showError creates them, so showError must run before startListening,
 * reset, setPaused, startFocusTimer, showStatus or any key handling.
 */
package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.MemoryImageSource;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.Timer;

public final class RemoteViewPanel extends ScreenPanel implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
   /**
    * Shared session; supplies keySender, inputHandler, mainFrame and maxSize to the handlers
    * below.
    */
   public ClientApplet session;
   private Timer scrollTimer;
   private Timer keySequenceTimer;
   private Timer focusCheckTimer;
   private Timer messageTimer;
   /**
    * Last pointer position in scaled panel coordinates, written by mouseMoved and read by the
    * scroll timer to detect the 50-pixel edge bands.
    */
   private int rawMouseX;
   private int rawMouseY;
   /**
    * Set by mouseExited and cleared when a move lands inside the view; while true the scroll timer
    * resets scrollSteps and does not pan.
    */
   public boolean mouseOutside;
   /**
    * Candidate view origin computed on each scroll tick; lastViewX/lastViewY hold the origin last
    * passed to moveView, so an unchanged origin skips moveView and repaint.
    */
   int viewX;
   int viewY;
   int lastViewX;
   int lastViewY;
   /**
    * Set when a move falls outside the view rectangle, so the next move inside resyncs
    * inputHandler before moving the pointer.
    */
   private boolean needsReset;
   /**
    * Passed as the slot argument to every pointer listener callback; the constructor sets it to 0.
    */
   private int slot;
   /**
    * Consecutive scroll ticks spent in an edge band; panning waits until it reaches 5, then pans
    * on every tick while the pointer stays in the band.
    */
   int scrollSteps = 0;
   boolean scrolling = false;
   private PointerListener pointerListener;
   private PointerListener extraHandler = null;
   /**
    * 16 by 16 pixel buffer used for the cursor image built in the constructor.
    */
   private int[] blankCursorPixels = new int[256];
   private KeyListener externalKeyListener;
   private boolean listenersAdded = false;
   /**
    * -1 means no pending character; -2 means a press with key code 0 and an undefined char was
    * seen and the next KEY_TYPED should supply the char; a value of 0 or more is that char, held
    * for the matching release.
    */
   private int pendingKeyChar = -1;
   /**
    * Key code produced by the press path; with Config.nativeKeyMap a -1 here makes handleKeyEvent
    * drop the following release as well.
    */
   private int lastKeyCode;
   /**
    * Copies of key events held while a shortcut sequence is partly matched; flushKeyQueue replays
    * them and matchShortcut discards them when a shortcut runs.
    */
   private Vector queuedKeyEvents = new Vector();
   /**
    * Last pointer position from mouseMoved, which onReady uses to put the remote pointer back
    * where the local one is.
    */
   private int calibMouseX;
   private int calibMouseY;
   private boolean focusEnabled = true;
   private int[][] grid = null;
   private String statusMessage = null;
   private boolean viewOnly = false;
   /**
    * ByteBuffer progress records from ShortcutSettings, fetched again for every byte scanned in
    * matchShortcut.
    */
   private Vector hotkeyMessages = null;
   /**
    * Time in ms when the current shortcut sequence began its first partial match; 0 means no
    * sequence is in progress, and progress older than 2000 ms is discarded.
    */
   private long keySequenceStart = 0L;
   /**
    * Counts shortcut sequences completed inside the 2000 ms window, shared by all instances.
    */
   private static int sequenceCounter = 0;

   public RemoteViewPanel(ClientApplet session, int index, PointerListener handler) {
      super(0);
      this.session = session;
      this.mouseOutside = false;
      this.needsReset = false;
      this.overlay = null;
      this.slot = 0;
      this.pointerListener = handler;
      // Registers this panel with the KVM manager only when Config.kvmEnabled is set.
      if (Config.kvmEnabled) {
         KvmManager.getInstance().setListener(this);
      }

      Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(16, 16, this.blankCursorPixels, 0, 16));
      Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), "invisibleCursor");
      new Cursor(0);
   }

   /**
    * Receives onPress after pointerListener in mouseClicked; null means none.
    */
   final void setExtraHandler(PointerListener handler) {
      this.extraHandler = handler;
   }

   /**
    * Sees every translated press and release before shortcut matching, whether or not the event is
    * later consumed by a shortcut.
    */
   final void setExternalKeyListener(KeyListener listener) {
      this.externalKeyListener = listener;
   }

   /**
    * The focus check timer stops itself in its action, so each call runs one check about a second
    * later.
    */
   final void startFocusTimer() {
      this.focusCheckTimer.start();
   }

   /**
    * Releases keys held on the remote side and waits 50 ms before the base reset, then stops edge
    * scrolling until startListening or setPaused(false) starts it again.
    */
   public final void reset() {
      this.session.keySender.releaseKeys();
      ClientApplet.sleepMillisAlt(50);
      super.reset();
      this.scrollTimer.stop();
   }

   public final void setPaused(boolean paused) {
      if (paused) {
         this.scrollTimer.stop();
      } else {
         if (!this.scrollTimer.isRunning()) {
            this.scrollTimer.start();
         }
      }

   }

   /**
    * Besides the base behaviour, zeroes the last view origin and builds all four timers with their
    * actions; each call replaces the timers.
    */
   public final void showError() {
      super.showError();
      this.lastViewX = 0;
      this.lastViewY = 0;
      // Hides the status title 3 seconds after the last showStatus call, because showStatus
      // restarts this timer.
      this.messageTimer = new Timer(3000, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            RemoteViewPanel.this.clearStatus();
         }
      });
      // Fires 2 seconds after a partial shortcut sequence queued an event, replaying the queue as
      // ordinary key input.
      this.keySequenceTimer = new Timer(2000, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            RemoteViewPanel.this.flushKeyQueue();
         }
      });
      // Treats focus as lost only when neither the main frame nor the on-screen keyboard dialog is
      // active; then it clears the on-screen keyboard if open, asks keySender to release keys and
      // refreshes the keyboard panel.
      this.focusCheckTimer = new Timer(1000, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            boolean lostFocus = true;
            if (RemoteViewPanel.this.session.mainFrame.getFrame().isActive()) {
               lostFocus = false;
            }

            JDialog dialog = OnScreenKeyboard.getInstance().dialog;
            if (dialog != null && dialog.isActive()) {
               lostFocus = false;
            }

            if (lostFocus) {
               if (OnScreenKeyboard.getInstance().isOpen()) {
                  OnScreenKeyboard.getInstance().panel.clear();
               }

               RemoteViewPanel.this.session.keySender.releaseKeys();
               OnScreenKeyboard.getInstance().panel.refresh();
            }

            RemoteViewPanel.this.focusCheckTimer.stop();
         }
      });
      // Every 100 ms, starts from the current origin and shifts it 30 pixels on each axis whose
      // edge band (within 50 pixels) holds the pointer. For example, a pointer at x 20 gives viewX
      // = origin.x - 30; near a corner both axes move.
      this.scrollTimer = new Timer(100, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            RemoteViewPanel.this.viewX = RemoteViewPanel.this.origin.x;
            RemoteViewPanel.this.viewY = RemoteViewPanel.this.origin.y;
            if (RemoteViewPanel.this.mouseOutside) {
               RemoteViewPanel.this.scrollSteps = 0;
            } else {
               RemoteViewPanel.this.scrolling = false;
               if (RemoteViewPanel.this.rawMouseX < 50) {
                  RemoteViewPanel.this.viewX -= 30;
                  RemoteViewPanel.this.scrolling = true;
               }

               if (RemoteViewPanel.this.rawMouseY < 50) {
                  RemoteViewPanel.this.viewY -= 30;
                  RemoteViewPanel.this.scrolling = true;
               }

               if (RemoteViewPanel.this.rawMouseX > RemoteViewPanel.this.bounds.width - 50) {
                  RemoteViewPanel.this.viewX += 30;
                  RemoteViewPanel.this.scrolling = true;
               }

               if (RemoteViewPanel.this.rawMouseY > RemoteViewPanel.this.bounds.height - 50) {
                  RemoteViewPanel.this.viewY += 30;
                  RemoteViewPanel.this.scrolling = true;
               }

               if (!RemoteViewPanel.this.scrolling) {
                  RemoteViewPanel.this.scrollSteps = 0;
               } else if (RemoteViewPanel.this.scrolling && RemoteViewPanel.this.scrollSteps < 5) {
                  ++RemoteViewPanel.this.scrollSteps;
               } else {
                  // Clamps the origin to the image: with imageSize.width 1920 and viewSize.width
                  // 1280, viewX is limited to the range 0 to 640.
                  if (RemoteViewPanel.this.viewX < 0) {
                     RemoteViewPanel.this.viewX = 0;
                  }

                  if (RemoteViewPanel.this.viewY < 0) {
                     RemoteViewPanel.this.viewY = 0;
                  }

                  if (RemoteViewPanel.this.viewX > RemoteViewPanel.this.imageSize.width - RemoteViewPanel.this.viewSize.width) {
                     RemoteViewPanel.this.viewX = RemoteViewPanel.this.imageSize.width - RemoteViewPanel.this.viewSize.width;
                  }

                  if (RemoteViewPanel.this.viewY > RemoteViewPanel.this.imageSize.height - RemoteViewPanel.this.viewSize.height) {
                     RemoteViewPanel.this.viewY = RemoteViewPanel.this.imageSize.height - RemoteViewPanel.this.viewSize.height;
                  }

                  if (RemoteViewPanel.this.viewX != RemoteViewPanel.this.lastViewX || RemoteViewPanel.this.viewY != RemoteViewPanel.this.lastViewY) {
                     RemoteViewPanel.this.lastViewX = RemoteViewPanel.this.viewX;
                     RemoteViewPanel.this.lastViewY = RemoteViewPanel.this.viewY;
                     RemoteViewPanel.this.moveView(RemoteViewPanel.this.viewX, RemoteViewPanel.this.viewY);
                     RemoteViewPanel.this.repaint();
                  }
               }
            }
         }
      });
   }

   /**
    * Adds the four listeners only once, since AWT would otherwise deliver each event once per
    * registration, then starts edge scrolling. The guard tests only scrollTimer, so this also
    * restarts scrolling after setPaused(true).
    */
   public final void startListening() {
      if (!this.scrollTimer.isRunning()) {
         if (!this.listenersAdded) {
            this.addKeyListener(this);
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
            this.addMouseWheelListener(this);
            this.listenersAdded = true;
         }

         this.scrollTimer.start();
      }
   }

   /**
    * Takes fit-to-window from ScaleHelper and the image size from session.maxSize, then lets the
    * base class resize the image.
    */
   final void refreshView() {
      boolean scaled = ScaleHelper.isScaled();
      this.fitToWindow = scaled;
      this.imageSize = this.session.maxSize;
      super.resizeImage(this.imageSize, scaled);
   }

   /**
    * Turns one key event into keySender.sendKey calls. Presses are sent with mode 0 and releases
    * with mode 1, and a positive result from KeyboardLayoutMapper.remapKey swaps the two. The
    * on-screen keyboard, when open, mirrors each sent key.
    */
   final void handleKeyEvent(KeyEvent event, Locale locale) {
      // Key events other than KEY_PRESSED, KEY_TYPED and KEY_RELEASED are ignored.
      if (event.getID() != KeyEvent.KEY_PRESSED && event.getID() != KeyEvent.KEY_TYPED && event.getID() != KeyEvent.KEY_RELEASED) {
         event.getID();
      } else {
         StringBuffer trace;
         int code;
         if (event.getID() == KeyEvent.KEY_PRESSED) {
            trace = new StringBuffer();
            trace.append(locale);
            trace.append(" Before press");
            // With nativeKeyMap, lockLeds.filterKeyCode may return -1, which drops this press and,
            // through lastKeyCode, its release; otherwise lockLeds only tracks Num Lock.
            if (Config.nativeKeyMap) {
               code = this.session.mainFrame.floatingToolbar.lockLeds.filterKeyCode(event);
            } else {
               code = event.getKeyCode();
               this.session.mainFrame.floatingToolbar.lockLeds.trackNumLock(event);
            }

            this.lastKeyCode = code;
            if (code == -1) {
               return;
            }

            // A press with no key code and an undefined char sets pendingKeyChar to -2 so the next
            // KEY_TYPED supplies the character. The press itself is dropped unless the locale
            // language is Korean, in which case it goes on to the remap path.
            if (event.getKeyCode() == 0) {
               this.pendingKeyChar = -1;
               if (event.getKeyChar() == '\uffff') {
                  this.pendingKeyChar = -2;
                  event.consume();
                  if (!locale.getLanguage().equals("ko")) {
                     return;
                  }
               }
            }

            int mode = 0;
            if (KeyboardLayoutMapper.remapKey(event, locale) > 0) {
               mode = 1;
            }

            // remapKey may change the event's key code, so it is read again; codes of 0 or less
            // are not sent.
            code = event.getKeyCode();
            if (code > 0) {
               if (OnScreenKeyboard.getInstance().isOpen()) {
                  OnScreenKeyboard.getInstance().panel.showKey(event, true);
               }

               this.session.keySender.sendKey(mode, code, event, locale);
               // For key code 240 from this panel, a second sendKey with mode 1 follows the press
               // at once.
               if (event.getSource() == this && code == 240) {
                  this.session.keySender.sendKey(1, code, event, locale);
               }
            }
         } else if (event.getID() == KeyEvent.KEY_TYPED) {
            // KEY_TYPED events are used only to capture the character after a -2 press: the char
            // is stored for the release, remapped and sent with mode 0 and no locale. All other
            // typed events are ignored.
            if (event.getKeyCode() == 0 && this.pendingKeyChar == -2) {
               this.pendingKeyChar = event.getKeyChar();
               KeyboardLayoutMapper.remapKey(event, locale);
               code = event.getKeyCode();
               this.session.keySender.sendKey(0, code, event, null);
               return;
            }
         } else if (event.getID() == KeyEvent.KEY_RELEASED) {
            event.getKeyCode();
            if (Config.nativeKeyMap) {
               if (this.lastKeyCode == -1) {
                  return;
               }
            }

            // A release with no key code and an undefined char is dropped unless a character was
            // captured from KEY_TYPED. In that case the captured char is put back on the event so
            // remapKey sees the same char as the press, and the pending state returns to -1.
            if (event.getKeyCode() == 0 && event.getKeyChar() == '\uffff') {
               if (this.pendingKeyChar < 0) {
                  event.consume();
                  return;
               }

               event.setKeyChar((char)this.pendingKeyChar);
               this.pendingKeyChar = -1;
            }

            int mode = 1;
            if (KeyboardLayoutMapper.remapKey(event, locale) > 0) {
               mode = 0;
            }

            code = event.getKeyCode();
            if (code > 0) {
               // For key code 154 from this panel, the release first shows the key pressed and
               // sends it with mode 0, then sends the regular release below.
               if (event.getSource() == this && code == 154) {
                  OnScreenKeyboard.getInstance().panel.showKey(event, true);
                  this.session.keySender.sendKey(0, code, event, locale);
               }

               if (OnScreenKeyboard.getInstance().isOpen()) {
                  OnScreenKeyboard.getInstance().panel.showKey(event, false);
               }

               this.session.keySender.sendKey(mode, code, event, locale);
            }

         }
      }
   }

   /**
    * Synchronized with matchShortcut's callers through the timer. It stops the timer first so it
    * does not fire again, and replays the queued events straight to handleKeyEvent without
    * matching them against shortcuts again, in arrival order.
    */
   final synchronized void flushKeyQueue() {
      this.keySequenceTimer.stop();
      int size = this.queuedKeyEvents.size();

      for(int i = 0; i < size; ++i) {
         this.handleKeyEvent((KeyEvent)this.queuedKeyEvents.get(i), this.getInputContext().getLocale());
      }

      this.queuedKeyEvents.clear();
   }

   // Feeds the encoded bytes of a key into the configured shortcut sequences.
   // Returns 1 when the event was consumed (shortcut run or sequence pending), else 0.
   private int matchShortcut(KeyEvent event) {
      boolean released = false;
      if (event.getID() == KeyEvent.KEY_RELEASED) {
         released = true;
      }

      // The second byte stays 0 and ends the inner comparison loop, so each step compares at most
      // the one byte placed in current[0]; a zero byte compares nothing.
      byte[] current = new byte[2];
      current[1] = 0;
      // encodePress or encodeRelease fills this buffer with the key's encoded bytes and returns
      // how many were written.
      byte[] encoded = new byte[128];
      int keyCode = event.getKeyCode();
      int count;
      if (!released) {
         count = this.session.keySender.encodePress(keyCode, encoded);
      } else {
         count = this.session.keySender.encodeRelease(keyCode, encoded);
      }

      // Progress on a sequence that began more than 2000 ms ago is discarded before any new byte
      // is scanned.
      if (this.keySequenceStart != 0L && System.currentTimeMillis() - this.keySequenceStart > 2000L) {
         this.keySequenceStart = 0L;
         for(int i = 0; i < this.hotkeyMessages.size(); ++i) {
            ((ByteBuffer)this.hotkeyMessages.get(i)).reset();
         }
      }

      int result = -1;

      scan:
      for(int index = 0; index < count; ++index) {
         current[0] = encoded[index];
         int partial = -1;
         int matched;
         this.hotkeyMessages = ShortcutSettings.getInstance().getMessages();
         if (this.hotkeyMessages != null && this.hotkeyMessages.size() != 0) {
            int found = -1;

            // Each ByteBuffer is read as data[0] = sequence length, data[1] = checksum and pattern
            // bytes from data[2], with position counting matched bytes. For example data {2, 48,
            // 16, 32}: byte 16 gives position 1 (partial), byte 32 gives position 2, and the low
            // byte of sum (16 + 32 = 48) must equal data[1].
            for(int i = 0; i < this.hotkeyMessages.size(); ++i) {
               ByteBuffer handler = (ByteBuffer)this.hotkeyMessages.get(i);
               int position = handler.position;
               byte[] data = handler.data;
               int advanced;
               if (data == null) {
                  advanced = 0;
               } else {
                  int length = data.length;
                  if (handler.position <= length) {
                     for(int j = 0; current[j] != 0; ++j) {
                        // A mismatch sets position to 0, so this buffer counts as not advanced and
                        // is reset below.
                        if (current[j] != data[position + 2]) {
                           position = 0;
                           break;
                        }

                        ++position;
                        handler.sum += current[j] & 255;
                        if (position == length) {
                           break;
                        }
                     }

                     advanced = position;
                  } else {
                     advanced = 0;
                  }
               }

               // Any advancing buffer marks the step as partial (-2); a buffer not yet at its full
               // length keeps its progress and skips the reset below.
               if (advanced != 0) {
                  partial = -2;
                  handler.position = advanced;
                  // sequence not complete yet: keep its progress
                  if (handler.position != handler.data[0]) {
                     continue;
                  }

                  // A complete sequence whose checksum matches wins and ends the scan of buffers;
                  // a complete one with a wrong checksum falls through to the reset.
                  if ((handler.sum & 255) == (handler.data[1] & 255)) {
                     found = this.hotkeyMessages.indexOf(handler);
                     handler.reset();
                     break;
                  }
               }

               handler.reset();
            }

            // A full match returns its buffer index; otherwise -2 if some buffer advanced, or -1
            // if none did.
            matched = found != -1 ? found : partial;
         } else {
            matched = -1;
         }

         result = matched;
         // On -2 the sequence clock starts if not running; on -1 all progress is cleared and later
         // bytes are still scanned; on a match the scan of the remaining bytes stops.
         switch (matched) {
            case -2:
               if (this.keySequenceStart == 0L) {
                  this.keySequenceStart = System.currentTimeMillis();
               }
               break;
            case -1:
               this.keySequenceStart = 0L;
               for(int i = 0; i < this.hotkeyMessages.size(); ++i) {
                  ((ByteBuffer)this.hotkeyMessages.get(i)).reset();
               }
               break;
            default:
               // The elapsed time is measured from keySequenceStart, so a match that arrives with
               // no earlier partial step (start 0) or more than 2000 ms after it is discarded as
               // -1.
               if (System.currentTimeMillis() - this.keySequenceStart > 2000L) {
                  this.keySequenceStart = 0L;

                  for(int i = 0; i < this.hotkeyMessages.size(); ++i) {
                     ((ByteBuffer)this.hotkeyMessages.get(i)).reset();
                  }

                  result = -1;
               } else {
                  ++sequenceCounter;
               }
               break scan;
         }
      }

      // A match runs the shortcut and drops the held events. A partial match keeps a copy of this
      // event and starts the replay timer. Otherwise the held events are replayed first and 0 lets
      // the caller handle this event after them, keeping key order.
      if (result >= 0) {
         this.queuedKeyEvents.clear();
         this.keySequenceTimer.stop();
         ShortcutSettings.getInstance().runMessage(result);
         this.keySequenceStart = 0L;
         return 1;
      } else if (result == -2) {
         KeyEvent copy = new KeyEvent(event.getComponent(), event.getID(), event.getWhen(), event.getModifiers(), event.getKeyCode(), event.getKeyChar(), event.getKeyLocation());
         this.queuedKeyEvents.add(copy);
         this.keySequenceTimer.start();
         return 1;
      } else {
         this.flushKeyQueue();
         return 0;
      }
   }

   /**
    * Only events from this panel are changed. A key matching the configured Alt code and location
    * becomes key code 18, and on press gets the Alt mask 512. One matching the Ctrl settings
    * becomes 17 with mask 128. If both match, Ctrl wins because it is checked second. The new
    * event carries char ' ' and location 2.
    */
   private KeyEvent translateKeyEvent(KeyEvent event) {
      if (event.getSource() == this) {
         ShortcutSettings settings = ShortcutSettings.getInstance();
         boolean replaced = false;
         int newKeyCode = 0;
         int modifiers = event.getModifiers();
         if (event.getKeyCode() == settings.getAltKeyCode() && event.getKeyLocation() == settings.getAltKeyLocation()) {
            newKeyCode = 18;
            replaced = true;
            if (event.getID() == KeyEvent.KEY_PRESSED) {
               modifiers |= 512;
            }
         }

         if (event.getKeyCode() == settings.getCtrlKeyCode() && event.getKeyLocation() == settings.getCtrlKeyLocation()) {
            newKeyCode = 17;
            replaced = true;
            if (event.getID() == KeyEvent.KEY_PRESSED) {
               modifiers |= 128;
            }
         }

         if (replaced) {
            event = new KeyEvent((Component)event.getSource(), event.getID(), event.getWhen(), modifiers, newKeyCode, ' ', 2);
         }
      }

      return event;
   }

   /**
    * Refreshes the status message timer, translates the event and offers it to the external
    * listener. Only when matchShortcut returns 0 does the press go to handleKeyEvent.
    */
   public final void keyPressed(KeyEvent event) {
      event.consume();
      this.showStatus();
      event = this.translateKeyEvent(event);
      if (this.externalKeyListener != null) {
         this.externalKeyListener.keyPressed(event);
      }

      if (this.matchShortcut(event) == 0) {
         this.handleKeyEvent(event, this.getInputContext().getLocale());
      }
   }

   /**
    * Typed events skip translation and shortcut matching and go straight to handleKeyEvent.
    */
   public final void keyTyped(KeyEvent event) {
      this.handleKeyEvent(event, this.getInputContext().getLocale());
      event.consume();
   }

   public final void keyReleased(KeyEvent event) {
      event.consume();
      event = this.translateKeyEvent(event);
      if (this.externalKeyListener != null) {
         this.externalKeyListener.keyReleased(event);
      }

      if (this.matchShortcut(event) == 0) {
         this.handleKeyEvent(event, this.getInputContext().getLocale());
      }
   }

   /**
    * Copies the display's view rectangle into viewOrigin/viewSize, where the remote image sits in
    * the panel, and takes origin, the remote position of that rectangle's top-left. A null display
    * or rectangle leaves the previous values.
    */
   public final void syncFromDisplay() {
      if (this.display != null) {
         Rectangle rect = this.display.getViewRect();
         if (rect != null) {
            this.viewOrigin.x = rect.x;
            this.viewOrigin.y = rect.y;
            this.viewSize.width = rect.width;
            this.viewSize.height = rect.height;
            this.origin = this.display.getViewOrigin();
         }
      }
   }

   /**
    * Once the pointer is calibrated, resyncs and moves the remote pointer to the last local move
    * position, without checking that it lies in the view.
    */
   public final void onReady() {
      if (this.session.inputHandler.calibrated) {
         this.session.inputHandler.resync();
         this.session.inputHandler.movePointer(this.calibMouseX - this.viewOrigin.x + this.origin.x, this.calibMouseY - this.viewOrigin.y + this.origin.y, this.calibMouseX - this.viewOrigin.x, this.calibMouseY - this.viewOrigin.y);
      }

   }

   /**
    * Clears the bit of one released button, checked in the order button 1 (mask bit 1), button 2
    * (bit 4), button 3 (bit 2); -2, -5 and -3 are those bits inverted.
    */
   public final void mouseReleased(MouseEvent event) {
      int x = ScaleHelper.toScaledX(event.getX());
      int y = ScaleHelper.toScaledY(event.getY());
      event.consume();
      int modifiers = event.getModifiers();
      this.syncFromDisplay();
      if (x >= this.viewOrigin.x && x < this.viewOrigin.x + this.viewSize.width && y >= this.viewOrigin.y && y < this.viewOrigin.y + this.viewSize.height) {
         if ((modifiers & 16) == 0) {
            if ((modifiers & 8) == 0) {
               if ((modifiers & 4) != 0) {
                  this.session.inputHandler.buttonMask &= -3;
               }
            } else {
               this.session.inputHandler.buttonMask &= -5;
            }
         } else {
            this.session.inputHandler.buttonMask &= -2;
         }

         if (this.session.inputHandler.calibrated) {
            this.session.inputHandler.sendButtons();
            return;
         }

         // Local to remote mapping: with x 300, viewOrigin.x 20 and origin.x 640, remoteX = 300 -
         // 20 + 640 = 920.
         int remoteX = x - this.viewOrigin.x + this.origin.x;
         int remoteY = y - this.viewOrigin.y + this.origin.y;
         // The first release inside the view calibrates. calibrated is set before locate runs and
         // stays true whichever way locate returns; a false result only sets the status text.
         this.session.inputHandler.calibrated = true;
         if (this.session.inputHandler.locate(remoteX, remoteY)) {
            this.session.inputHandler.resync();
            this.session.inputHandler.movePointer(remoteX, remoteY, x - this.viewOrigin.x, y - this.viewOrigin.y);
            this.session.mainFrame.floatingToolbar.setStatusText("");
         } else {
            this.session.mainFrame.floatingToolbar.setStatusText("Wrong position.");
         }
      }

   }

   final void setFocusEnabled(boolean enabled) {
      this.focusEnabled = enabled;
   }

   /**
    * Pulls focus to the main frame when focusEnabled is set and always notifies pointerListener.
    * The rest runs only if this panel owns focus and no button is held on entry. Then a calibrated
    * pointer is moved to the entry point; otherwise the user is asked to click the remote mouse.
    */
   public final void mouseEntered(MouseEvent event) {
      event.consume();
      int x = ScaleHelper.toScaledX(event.getX());
      int y = ScaleHelper.toScaledY(event.getY());
      if (this.focusEnabled) {
         ClientApplet.getInstance().mainFrame.getFrame().requestFocus();
         WindowGridPanel.focusView();
      }

      this.pointerListener.onEnter(this.slot);
      if (!this.isFocusOwner()) {
         return;
      }

      int modifiers = event.getModifiers();
      if ((modifiers & 16) <= 0) {
         if ((modifiers & 8) <= 0) {
            if ((modifiers & 4) <= 0) {
               this.syncFromDisplay();
               if (x >= this.viewOrigin.x && x < this.viewOrigin.x + this.viewSize.width && y >= this.viewOrigin.y && y < this.viewOrigin.y + this.viewSize.height) {
                  if ((modifiers & 16) == 0) {
                     if ((modifiers & 8) == 0) {
                        if ((modifiers & 4) != 0) {
                           this.session.inputHandler.buttonMask |= 2;
                        }
                     } else {
                        this.session.inputHandler.buttonMask |= 4;
                     }
                  } else {
                     this.session.inputHandler.buttonMask |= 1;
                  }

                  if (this.session.inputHandler.calibrated) {
                     this.session.inputHandler.resync();
                     this.session.inputHandler.movePointer(x - this.viewOrigin.x + this.origin.x, y - this.viewOrigin.y + this.origin.y, x - this.viewOrigin.x, y - this.viewOrigin.y);
                     System.out.print("");
                  } else {
                     this.session.mainFrame.floatingToolbar.setStatusText("Locate the remote mouse, click it.");
                  }

               }
            }
         }
      }
   }

   /**
    * Notifies both pointer listeners, then takes focus so later key events reach this panel.
    */
   public final void mouseClicked(MouseEvent event) {
      event.consume();
      this.pointerListener.onPress(this.slot, event);
      if (this.extraHandler != null) {
         this.extraHandler.onPress(this.slot, event);
      }

      this.requestFocus();
   }

   /**
    * Sets the mask bit of the pressed button, using the same order as mouseReleased. Without
    * calibration the bit is kept and goes out with the next sendButtons.
    */
   public final void mousePressed(MouseEvent event) {
      int x = ScaleHelper.toScaledX(event.getX());
      int y = ScaleHelper.toScaledY(event.getY());
      event.consume();
      int modifiers = event.getModifiers();
      this.syncFromDisplay();
      if (x >= this.viewOrigin.x && x < this.viewOrigin.x + this.viewSize.width && y >= this.viewOrigin.y && y < this.viewOrigin.y + this.viewSize.height) {
         if ((modifiers & 16) == 0) {
            if ((modifiers & 8) == 0) {
               if ((modifiers & 4) != 0) {
                  this.session.inputHandler.buttonMask |= 2;
               }
            } else {
               this.session.inputHandler.buttonMask |= 4;
            }
         } else {
            this.session.inputHandler.buttonMask |= 1;
         }

         if (this.session.inputHandler.calibrated) {
            this.session.inputHandler.sendButtons();
         }

      }
   }

   /**
    * Stops edge scrolling until a move lands inside the view again.
    */
   public final void mouseExited(MouseEvent event) {
      event.consume();
      this.pointerListener.onExit(this.slot);
      this.mouseOutside = true;
   }

   /**
    * Drags move the remote pointer without a bounds check and without updating
    * rawMouseX/rawMouseY, so edge scrolling during a drag follows the last plain move.
    */
   public final void mouseDragged(MouseEvent event) {
      event.consume();
      int x = ScaleHelper.toScaledX(event.getX());
      int y = ScaleHelper.toScaledY(event.getY());
      if (this.session.inputHandler.calibrated) {
         this.session.inputHandler.movePointer(x - this.viewOrigin.x + this.origin.x, y - this.viewOrigin.y + this.origin.y, x - this.viewOrigin.x, y - this.viewOrigin.y);
      }

   }

   /**
    * Records the position for edge scrolling and onReady and refreshes the status timer. Only
    * moves inside the view rectangle reach the remote pointer; moves outside set needsReset so the
    * next inside move resyncs first.
    */
   public final void mouseMoved(MouseEvent event) {
      this.rawMouseX = ScaleHelper.toScaledX(event.getX());
      this.calibMouseX = this.rawMouseX;
      this.rawMouseY = ScaleHelper.toScaledY(event.getY());
      this.calibMouseY = this.rawMouseY;
      this.showStatus();
      event.consume();
      this.pointerListener.onRelease(this.slot, event);
      this.syncFromDisplay();
      if (this.rawMouseX >= this.viewOrigin.x && this.rawMouseX < this.viewOrigin.x + this.viewSize.width && this.rawMouseY >= this.viewOrigin.y && this.rawMouseY < this.viewOrigin.y + this.viewSize.height) {
         if (this.session.inputHandler.calibrated) {
            if (this.needsReset) {
               this.session.inputHandler.resync();
               this.needsReset = false;
            }

            this.session.inputHandler.movePointer(this.rawMouseX - this.viewOrigin.x + this.origin.x, this.rawMouseY - this.viewOrigin.y + this.origin.y, this.rawMouseX - this.viewOrigin.x, this.rawMouseY - this.viewOrigin.y);
         } else {
            this.session.mainFrame.floatingToolbar.setStatusText("Mouse NOT calibrated");
         }

         this.mouseOutside = false;
         event.consume();
      } else {
         this.needsReset = true;
         event.consume();
      }

   }

   /**
    * These five methods delegate to the display, always at index 0.
    */
   public final void sendText(char[] text) {
      this.display.setLookup(0, text);
   }

   public final void sendTextWithMode(char[] text) {
      this.display.setLookupStepped(0, text);
   }

   public final void setRemoteFlag(boolean flag) {
      this.display.setFilterEnabled(0, flag);
   }

   /**
    * The array is allocated on the first call from that call's dimensions, and later calls copy
    * into it. values must have at least one row, all rows as long as the first, and later calls
    * may not exceed the first size.
    */
   public final void setGrid(int[][] values) {
      if (this.grid == null) {
         this.grid = new int[values.length][values[0].length];
      }

      for(int row = 0; row < values.length; ++row) {
         for(int col = 0; col < values[0].length; ++col) {
            this.grid[row][col] = values[row][col];
         }
      }

   }

   /**
    * Returns the internal array itself, null until setGrid runs.
    */
   public final int[][] getGrid() {
      return this.grid;
   }

   public final void sendMouse(int x, int y, int buttons) {
      this.display.setColorOffsets(0, x, y, buttons);
   }

   public final void sendReset() {
      this.display.enableFilter(0);
   }

   /**
    * Passes the wheel rotation unchanged, whether or not the pointer is calibrated.
    */
   public final void mouseWheelMoved(MouseWheelEvent event) {
      this.session.inputHandler.scrollWheel(event.getWheelRotation());
   }

   /**
    * Statuses 3 and 4 from another host and 5 from the local host set and show a message; status 5
    * also makes view-only permanent, so every later call first sets "View only". Status 0 clears
    * the message and hides the title.
    */
   public final void onStatusChanged(int status, HostEntry host) {
      if (this.viewOnly) {
         this.statusMessage = "View only";
      }

      if (!host.isLocal() && status == 3) {
         this.statusMessage = new StringBuffer().append(host).append(" occupied KVM").toString();
         this.showStatus();
      }

      if (!host.isLocal() && status == 4) {
         this.statusMessage = new StringBuffer().append(host).append(" occupied KM").toString();
         this.showStatus();
      }

      if (host.isLocal() && status == 5) {
         this.viewOnly = true;
         this.statusMessage = "View only";
         this.showStatus();
      }

      if (status == 0) {
         this.statusMessage = null;
         this.clearStatus();
      }

   }

   /**
    * Synchronized with clearStatus over the title and message timer. The title is redrawn only
    * when the text differs or the title is dirty, with its width set to the text width plus 2
    * pixels on each side (an 80-pixel text gives 84). Restarting the timer keeps the message
    * visible until 3 s after the last key press or mouse move.
    */
   private synchronized void showStatus() {
      if (this.statusMessage != null) {
         boolean changed = false;
         if (!this.statusMessage.equals(this.display.getTitle().getText())) {
            TitledImage title = this.display.getTitle();
            title.bounds.width = 2 + this.display.getTitle().measureText(this.statusMessage) + 2;
            this.display.getTitle().renderText(this.statusMessage);
            changed = true;
         }

         if (changed || this.display.getTitle().isDirty()) {
            this.display.showTitle();
         }

         if (this.messageTimer.isRunning()) {
            this.messageTimer.restart();
         } else {
            this.messageTimer.start();
         }

      }
   }

   /**
    * Hides the title and stops the timer; statusMessage is kept, so the next showStatus shows it
    * again.
    */
   public final synchronized void clearStatus() {
      this.display.hideTitle();
      this.messageTimer.stop();
   }
}
