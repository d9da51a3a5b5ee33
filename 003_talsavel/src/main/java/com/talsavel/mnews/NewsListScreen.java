package com.talsavel.mnews;

import java.util.Hashtable;
import java.util.Vector;

import com.talsavel.mnews.NewsItem;
import unnamed.NewsStore;
import com.talsavel.framework.Engine;
import com.talsavel.framework.Graphics;
import com.talsavel.framework.ListListener;
import com.talsavel.framework.Resources;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.TextView;

public final class NewsListScreen extends BaseScreen implements ListListener {
  private NewsStore newsList;
  private int state;
  private int mode = 0;
  private int pendingAction = -1;
  ScrollableList list;
  private Downloader downloader;
  private NewsItem selectedItem;
  private NewsItem currentItem = null;
  private Vector textLines = new Vector(10);
  private boolean loaded = false;
  private ExtendScreen menu = null;
  private boolean extendShown = false;
  private String message;
  private TextView textView;
  private int touchX;
  private int touchY;

  public NewsListScreen(AppHost app) {
    super(app);
    this.newsList = NewsStore.create();
  }

  public final void initLayout() {
    this.downloader = null;
    ((BaseScreen) this).stage = 5;
    this.state = 2;
    int i1;
    if (this.list != null) {
      boolean bool1 = fullscreen;
      if (bool1) {
        this.list.setBounds(0, Layout.MARGIN, this.getWidth(),
            this.getHeight() - Layout.MARGIN - Layout.MARGIN);
      } else {
        int i2 = this.getWidth();
        i1 = this.getHeight();
        this.list.setBounds(0, 0, i2, i1);
      }
      this.list.resetScrollTimer();
    }
  }

  public final void pause() {
    if (this.list != null) {
      this.list.commitDigits();
    }
    if (this.downloader != null) {
      this.downloader.pause();
    }
  }

  public final void paintContent(Graphics graphics, int offsetX) {
    graphics.setClip(offsetX, 0, this.getWidth(), this.getHeight());
    ((BaseScreen) this).paintChrome(graphics, offsetX);
    this.list.paint(graphics, offsetX);
    ((BaseScreen) this).paintOverlay(graphics, offsetX);
  }

  public final void paint(Graphics graphics) {
    if (super.frozen != 0) {
      super.paintBase(graphics);
    } else {
      graphics.setClip(0, 0, getWidth(), getHeight());

      if ((this.state != 3) && (this.state != 4)
          && (this.mode != 8) && (this.mode != 7) && (this.mode != 6)) {
        if (this.state == 2) {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, getWidth(), getHeight());
          ((BaseScreen) this).paintChrome(graphics, 0);
          this.list.paint(graphics, 0);
          ((BaseScreen) this).paintOverlay(graphics, 0);
          if (this.downloader != null) {
            ((BaseScreen) this).paintFrame(graphics);
            this.downloader.paint(graphics);
          }
          if (this.menu != null) {
            ((BaseScreen) this).paintFrame(graphics);
            this.menu.paint(graphics);
          }
        }
      } else {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        ((BaseScreen) this).paintChrome(graphics, 0);
        graphics.setColor(0);
        this.textView.paint(graphics, 0);
        ((BaseScreen) this).paintOverlay(graphics, 0);
      }
      this.stage -= 1;
    }
  }

  public final void handleKey(int keyCode) {
    if (super.frozen != 0) {
      return;
    }

    if (this.downloader != null) {
      this.downloader.handleKey(keyCode);
      return;
    }

    if (this.menu != null) {
      this.menu.handleKey(keyCode);
      return;
    }

    switch (keyCode) {
      case -1048576:
        Engine.instance().refreshDisplay();
        if (fullscreen) {
          this.list.setBounds(0, Layout.MARGIN, this.getWidth(),
              this.getHeight() - Layout.MARGIN - Layout.MARGIN);
        } else {
          this.list.setBounds(0, 0, this.getWidth(), this.getHeight());
        }

        showText(mode, message);
        return;
      case -2097152:
        fullscreen = !fullscreen;
        if (fullscreen) {
          this.list.setBounds(0, Layout.MARGIN, this.getWidth(),
              this.getHeight() - Layout.MARGIN - Layout.MARGIN);
        } else {
          this.list.setBounds(0, 0, this.getWidth(), this.getHeight());
        }
        return;
    }

    if ((this.mode != 8) && (this.mode != 7) && (this.mode != 6)) {
      if (this.state == 2) {
        if (keyCode == -64) {
          showScreen(0);
          pushScreen(0, this, -1);
          return;
        }

        if (keyCode == -32) {
          this.list.handleKey(-16);
          return;
        }
        this.list.handleKey(keyCode);
        return;
      }

      if (this.state == 3 || this.state == 4) {
        if (keyCode == -32) {
          if (!loaded) {
            setState(2);
            return;
          }
          setSoftKeys(Resources.get("SFK_SELECT"), Resources.get("SFK_BACK"));
          this.state = 2;
          handleKey(-16);
          return;
        } else if (keyCode == -64) {
          if (!loaded) {
            showScreen(0);
            pushScreen(0, this, -1);
            return;
          }
          setState(2);
          return;
        } else {
          System.out.println("mTextView.onKeyDown(key);" + keyCode);
          this.textView.handleKey(keyCode);
          return;
        }
      }
      return;
    } else {
      int mode = this.mode;
      switch (keyCode) {
        case -16:
        case -32:
        case -4194304:
          ExtendScreen mMenu = new ExtendScreen(app, this);
          this.menu = mMenu;
          this.menu.open();
          this.mode = 0;
          setTitle(Resources.get("MENU_TITLE"));
          return;
        case -64:
          if (mode == 8) {
            Engine.instance().exit();
          }
          setSoftKeys(Resources.get("SFK_SELECT"), Resources.get("SFK_BACK"));
          if (mode == 7) {
            this.mode = 0;
            handleKey(-16);
          } else {
            this.mode = 0;
          }
          setTitle(Resources.get("MENU_TITLE"));
          return;
        default:
          this.textView.handleKey(keyCode);
          return;
      }
    }
  }

  private void setState(int state) {
    ((BaseScreen) this).stage = 3;
    switch (state) {
      case 2:
        setSoftKeys(Resources.get("SFK_SELECT"), Resources.get("SFK_BACK"));
        if (this.pendingAction == -1) {
          this.pendingAction = 0;
        }
        if (this.pendingAction == 1) {
          this.list.reset();
        }
        break;
      case 3:
      case 4:
        setSoftKeys(Resources.get("SFK_YES"), Resources.get("SFK_NO"));
        break;
    }
    this.state = state;
  }

  public final void onEvent(int eventId, int arg, Object source) {
    ((BaseScreen) this).stage = 3;
    if (source == list) {
      if (eventId == 5551 && arg >= 0
          && arg < newsList.getItems().size()) {
        NewsItem item = (NewsItem) this.newsList.getItems()
            .elementAt(arg);
        // content fetched within the last 30 minutes is opened without a new download
        if (item.hasContent()
            && System.currentTimeMillis() - item.fetchedAt < 1800000L) {
          ChannelScreen loginScreen = (ChannelScreen) createScreen(2);
          loginScreen.selectedIndex = 0;
          System.out.println("Reset Index: Event");
          loginScreen.news = item;
          currentItem = item;
          showScreen(2);
          pushScreen(2, this, 1);
        } else if (!UserInfo.getInstance().isActive()
            || ((UserInfo.getInstance().getStatus() == 0
                || (UserInfo.getInstance().getStatus() == 1 && this.extendShown)
                || !((NewsItem) this.newsList.getItems().elementAt(
                    arg)).isRestricted()))) {
          selectedItem = (NewsItem) this.newsList.getItems()
              .elementAt(arg);
          this.downloader = Downloader.instance;
          this.downloader.owner = this;
          this.downloader.setState(1);
          Hashtable params;
          (params = new Hashtable()).put("copy_id",
              UserInfo.getInstance().getCopyId());
          params.put("token", UserInfo.getInstance().getToken());
          String url = "http://203.0.113.10/bamservice/index.php/data2/getnews/"
              + selectedItem.getId();
          this.downloader.start(url, "POST",
              true, params);
          this.mode = 2;
          return;
        } else if (UserInfo.getInstance().getStatus() == 2) {
          showText(6, UserInfo.getInstance().getMessage());
          setTitle(Resources.get("TITLE_EXTEND"));
          setSoftKeys(Resources.get("SFK_SELECT"), Resources.get("SFK_NO"));
          return;
        } else {
          if (UserInfo.getInstance().getStatus() == 1) {
            showText(7, UserInfo.getInstance().getMessage());
            setTitle(Resources.get("TITLE_EXTEND"));
            setSoftKeys(Resources.get("SFK_SELECT"), Resources.get("SFK_NO"));
            this.extendShown = true;
            return;
          }

          if (UserInfo.getInstance().getStatus() == 3) {
            showText(8, UserInfo.getInstance().getMessage());
            setTitle(Resources.get("TITLE_ERROR"));
            setSoftKeys("", Resources.get("SFK_EXIT"));
          }
          return;
        }
      }
    } else if (source == this.menu) {
      this.menu = null;
      setSoftKeys(Resources.get("SFK_SELECT"), Resources.get("SFK_BACK"));
      switch (eventId) {
        case 0:
          UserInfo.getInstance().setCode("0");
          handleKey(-16);
          return;
      }
    }
  }

  public final void onDataReceived(byte[] data) {
    if (this.list == null) {
      this.list = new ScrollableList(this, app.font, app.listPalette);
      this.list.setBounds(0, Layout.MARGIN, this.getWidth(),
          this.getHeight() - Layout.MARGIN - Layout.MARGIN);
    }
    this.newsList.load(data);
    this.mode = 0;
    setTitle(Resources.get("MENU_TITLE"));
    setSoftKeys(Resources.get("SFK_SELECT"), Resources.get("SFK_BACK"));
    this.list.clear();
    Vector items = this.newsList.getItems();
    for (int i2 = 0; i2 < items.size(); i2++) {
      NewsItem item;
      item = (NewsItem) items.elementAt(i2);
      this.list.addItem(i2, "" + (i2 + 1) + ". " + item.getTitle());
    }
    this.loaded = true;
  }

  public final void checkDownload() {
    if (this.downloader == null) {
      return;
    }
    if (this.downloader.failed || this.downloader.busy) {
      this.downloader = null;
      showText(-1, Resources.get("MENU_RETRY"));
      setState(3);
    } else if (this.downloader.cancelled) {
      showText(-1, Resources.get("MENU_CANCEL"));
      this.downloader = null;
      setState(4);
    } else {
      if (this.mode == 2) {
        byte[] result;
        if ((result = this.downloader.getResult()) != null
            && result.length > 1) {
          ChannelScreen channelScreen;
          channelScreen = (ChannelScreen) createScreen(2);
          this.selectedItem.parse(result);
          channelScreen.news = this.selectedItem;
          channelScreen.selectedIndex = 0;
          System.out.println("Reset Index: download");
          this.selectedItem.fetchedAt = System
              .currentTimeMillis();
          this.currentItem = this.selectedItem;
          showScreen(2);
          pushScreen(2, this, 1);
        } else if (result != null) {
          if (result[0] == 50) {
            setTitle("Loi");
            setSoftKeys("", "Thoat");
            showText(8, Resources.get("EPR_INVALID"));
          } else {
            showText(-1, Resources.get("MENU_RETRY"));
            setState(3);
          }
        }
        this.downloader = null;
      }
    }
    ((BaseScreen) this).stage = 3;
  }

  private void showText(int mode, String text) {
    this.message = text;
    this.textLines = wrapText(this.message, app.palette, app.font,
        this.getWidth() - 10);
    this.mode = mode;
    if (this.textView == null) {
      this.textView = new TextView(app.font,
          app.palette, 0, Layout.MARGIN + 1, this.getWidth(),
          this.getHeight() - 2 * Layout.MARGIN);
    }
    int textHeight = app.font.getHeight() * this.textLines.size();
    int top = 0;
    System.out.println(textHeight);
    boolean full;
    if (full = BaseScreen.fullscreen) {
      if (textHeight < this.getHeight() - 2 * Layout.MARGIN) {
        top = (this.getHeight() - 2 * Layout.MARGIN - textHeight) / 2
            + Layout.MARGIN;
      } else {
        top = Layout.MARGIN;
      }

      this.textView.setBounds(0, top, this.getWidth(),
          this.getHeight() - Layout.MARGIN - Layout.MARGIN);
    } else {
      int width = this.getWidth();
      int height;
      if ((height = this.getHeight()) > textHeight) {
        top = (height - textHeight) / 2;
      }

      this.textView.setBounds(0, top, width, height);
    }
    this.textView.setText(text);
  }

  public final void setFocus(boolean gained) {
    if (gained && (this.currentItem != null)) {
      this.currentItem.release();
      this.currentItem = null;
    }
    Engine.instance().setFrameDelay(50);
  }

  public final void resume() {
    if (downloader != null) {
      this.downloader.resume();
    }
    ((BaseScreen) this).stage = 2;
  }

  public final void onPointerPressed(int x, int y) {
    ((BaseScreen) this).stage = 3;
    this.touchX = x;
    this.touchY = y;
    this.list.pointerPressed(this.touchX, this.touchY);
  }

  public final void onPointerReleased(int x, int y) {}

  public final void onPointerDragged(int xPoint, int yPoint) {
    if ((fullscreen) && (yPoint > getHeight() - Layout.MARGIN)) {
      if (xPoint < getWidth() / 2) {
        handleKey(-32);
      } else {
        handleKey(-64);
      }
    } else if (this.menu != null) {
      this.menu.onPointerDragged(xPoint, yPoint);
    } else {
      int yDiff = yPoint - this.touchY;
      this.stage = 3;
      if (Math.abs(yDiff) < 20) {
        this.list.handlePress(this.touchY);
      } else {
        this.list.scrollBy(yDiff);
      }
    }
  }
}
