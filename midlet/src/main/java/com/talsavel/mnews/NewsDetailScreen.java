/*
 * Shows one news item's title, description and date in a NewsTextView. On the view-image keys it
 * fetches the full article through the shared ArticleLoader, then hands title, body, byline and
 * image URL to the NewsImageScreen at index 6 and slides to it. Key codes from onKey, and swipes
 * turned into key codes by onPointerReleased, drive item navigation, fullscreen toggling and
 * message pages whose kind is kept in mode and retryState. AccountStore checks decide whether a
 * message page with an SMS step comes before the fetch. articleList, article and articleIndex must
 * be set before onEnter runs.
 */
package com.talsavel.mnews;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.SelectionListener;
import com.talsavel.framework.ScrollableList;
import com.talsavel.framework.Resources;
import com.talsavel.framework.ScrollingTextView;

import unnamed.AppConfig;
import unnamed.NewsItem;
import unnamed.Catalog;
import unnamed.Subscription;
import unnamed.SubscriptionStore;
import unnamed.XmlParser;
import unnamed.XmlElement;

public class NewsDetailScreen extends BaseScreen implements SelectionListener
{
    private int retryState = -1; //Retry state. -1: no retry prompt, 0: retry prompt shown
    /**
     * Catalog the shown item belongs to; navigate and paintFooter use its list size to bound
     * articleIndex.
     */
    Catalog articleList;            
    NewsItem article;            
    /**
     * Position of article inside articleList.getNews(); navigate keeps it in the range 0 to
     * size-1, and Back copies it into the channel screen's selectedIndex.
     */
    int articleIndex;
    NewsTextView contentView=null;

    /**
     * Non-null only while a request started by this screen is outstanding; while set it receives
     * every key and is painted over the content, and onResponse clears it.
     */
    ArticleLoader loader;    
    
    /**
     * Wrapped lines of the current message; only their count is used, to centre the message page
     * vertically.
     */
    private Vector lines = new Vector(10);
    
    private ScrollingTextView messageView;
    private ExpireScreen dialog;
	/**
	 * Set once the renewal question has been asked, so an account count of 1 asks only once per
	 * screen and later view-image keys go straight to requestContent.
	 */
	private boolean extendAsked=false;

	/**
	 * mode 6, 7 and 8 mark the account message pages; touchX and touchY hold the pointer-press
	 * point used to measure a swipe.
	 */
	private int mode, touchX, touchY;
	private String message;
	/**
	 * Shared by every instance and loaded only while still null.
	 */
	private static Image rightArrow, leftArrow;
    
    public NewsDetailScreen(Assets host)
    {
        super(host);
        
        
    }

    public void onEnter()
    {        
    	//Load arrow icons
    	if (rightArrow==null) {
    		try {
				rightArrow=Image.createImage("/icon/rarrow.png");
				leftArrow=Image.createImage("/icon/larrow.png");
			} catch (Exception e) {
			}
    	}
    	
    	
        // The text view is built once per screen and reused on later entries; only its bounds and
        // content are refreshed.
        if (contentView==null)
        {
            contentView=new NewsTextView(this,assets.contentFont,assets.menuFont);
        }
        
        
        
        // With bars drawn, the view sits between header and footer starting one pixel below the
        // header; in fullscreen it covers the whole canvas.
        if (drawEnabled)
            contentView.setBounds(0,Layout.barHeight+1,getWidth(),getHeight()-Layout.barHeight-Layout.barHeight);
        else
            contentView.setBounds(0,0,getWidth(),getHeight());        

             
        setTitle(articleList.getCatalogName());
        setButtons(Resources.getString("SFK_DETAIL"),Resources.getString("SFK_BACK"));        

        // Concatenating with "" turns a null description into the text null instead of passing
        // null to the view.
        contentView.setContent(article.title,""+article.description, "("+article.date+")");
    }

    public void onFocusChanged(boolean gained)
    {
        // Schedules one full repaint; paint counts this value down.
        this.pendingRepaints=1;        
        GameLoop.getInstance().setFrameDelay(50);
    }

    public void update()
    {
        ArticleLoader loader=this.loader; //the network thread may clear the field meanwhile
        if (loader!=null) 
            loader.tick();
    }

    public void paintContent(Painter gfx, int xOffset)
    {
        paintBars(gfx,xOffset);        
        contentView.paint(gfx,xOffset);
    }

    public void paint(Painter gfx)
    {
        ArticleLoader loader=this.loader; //the network thread may clear the field meanwhile
        // A nonzero scrollOffset means a slide between screens is running, so only the sliding
        // frame is drawn.
        if (scrollOffset!=0)
        {
         paintScrolling(gfx);
         paintBars(gfx,scrollOffset);        
         contentView.paint(gfx,scrollOffset);               
        }
        else if (sendingSms)
        {
            assets.contentFont.drawTextAligned(gfx, "Đang gửi tin...",getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            // A value below zero means nothing changed: only the loader overlay is redrawn, so its
            // animation keeps moving without repainting the text.
            if (pendingRepaints<0) 
            {
                if (loader!=null) loader.paint(gfx);
                
                return;
            }
            paintFill(gfx,0,-1); 
            // Message pages replace the article with a white page of wrapped text between header
            // and footer.
            if (retryState==0 || mode==8 || mode == 7 || mode == 6) {
            	gfx.setClip(0,0,getWidth(),getHeight());
            	gfx.setColor(0xFFFFFF);
            	gfx.fillRect(0,0,getWidth(),getHeight());
            	paintHeader(gfx,0);	            	
            	messageView.drawText(gfx, 0);
            	paintFooter(gfx, 0);
            }
            else
            {
                paintBars(gfx,0);        
                contentView.paint(gfx,0);     
                // While the text view animates a page scroll the counter is raised, so the next
                // frame also repaints fully.
                if (contentView.isPageScrolling())
                    pendingRepaints++;
                
                if (loader!=null)
                {
                    paintShadow(gfx);
                    loader.paint(gfx);
                }
                // Each full paint uses up one pending repaint; the value 2 set by onResponse gives
                // two full frames before paint stops drawing the page.
                pendingRepaints--;
            }
            
        }            
    }
    
    /**
     * Runs on the reset key: rotates the display, re-lays out the text view for the new size, and
     * rebuilds any open message page so its wrapping and centring match.
     */
    final void relayout() 
    {
    	GameLoop.getInstance().rotateScreen();
    	
		if (drawEnabled) contentView.setBounds(0, Layout.barHeight, getWidth(),
				getHeight() - Layout.barHeight - Layout.barHeight);
		else
			contentView.setBounds(0, 0, getWidth(), getHeight());
		
		if (retryState==0 || mode==8 || mode == 7 || mode == 6) 
		{
			showMessage(mode, message);
		}
	}
    
    final void toggleFullscreen()
    {
    	drawEnabled=!drawEnabled;
                
        if (drawEnabled) contentView.setBounds(0,Layout.barHeight,getWidth(),getHeight()-Layout.barHeight-Layout.barHeight);
        else contentView.setBounds(0,0,getWidth(),getHeight());
    }

    public void onKey(int keyCode)
    {
        // Keys are ignored during a screen slide or while an SMS is being sent.
        if (scrollOffset!=0) return;
        if (sendingSms) return;
        
        // An outstanding request takes every key and nothing else reacts to it.
        if (loader!=null)
        {
        	loader.onAction(keyCode);
            return;
        }
          
        //Reset all
        if (keyCode==-1048576)
        {
        	relayout();
            pendingRepaints=1;
            return;
        }
        
        pendingRepaints=1;
        
        //Toggle fullscreen
        if (keyCode==-2097152)
        {
            toggleFullscreen();
            return;
        }
        
        // On an account message page the confirm keys send the subscription SMS, -64 leaves the
        // page, and any other key scrolls the text.
        if (mode == 8 || mode == 7 || mode == 6) {
        	switch (keyCode)
            {
        	case -4194304:            	                	
        	case -32:
        	case -16:
                // Takes the first subscription, so the store must hold at least one; the SMS text
                // is its syntax, a space and the account id.
                Subscription entry=(Subscription)SubscriptionStore.getInstance().getSubscriptions().elementAt(0);
                sendSms(entry.getSyntax()+" "+AccountStore.getInstance().getAccountId(), entry.getNumber() ,this);
                setTitle(Resources.getString("MENU_TITLE"));                
                return;          
            case -64:
            	if (mode == 8) {
					GameLoop.getInstance().exitApp();
				}	            	
            	
				setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_BACK"));
				// On the mode 7 page this key still goes on to the article: mode is cleared first,
				// so the recursive onKey(-16) reaches the view-image path, where extendAsked now
				// skips the question and requestContent runs.
				if (mode == 7) {
					mode = 0;
					onKey(-16);									
				}
				mode = 0;
				setTitle(Resources.getString("MENU_TITLE"));                	
				return;                
            default:
            	messageView.scroll(keyCode);
            	return;
            }
        	
        } else if (retryState==0 || mode == 8 || mode == 7 || mode == 6) {
        	if (keyCode == -32) {
        		retryState = -1;
        		onKey(-16);
        		return;
        	} else if (keyCode == -256 || keyCode == -64) {
        		retryState=-1;
                setButtons(Resources.getString("SFK_DETAIL"),Resources.getString("SFK_BACK"));
        		return;
        	} else {
        		messageView.scroll(keyCode);
        		return;
        	}
        }
        
        //Forward to sub contentView
        contentView.handleKey(keyCode);        
        
        // Back slides to the channel list at index 2 and moves its selection to this item.
        if (keyCode==-256 || keyCode==-64)
        {                                                               
            showScreen(2);
            slideTo(2,this,-1);
            
            //Update selected item            
            ((ChannelScreen)getScreen(2)).selectedIndex=articleIndex;
        } else if (keyCode == -16 || keyCode == -32)//View image
        {
        		         
        	// Load lan dau
            NewsImageScreen screen=(NewsImageScreen)getScreen(6);
        	// s1 is the id the image screen holds; when it matches this item, that content is
        	// still loaded and is shown again without a request.
        	String s1, s2;
        	if (screen.article!=null) s1 = screen.article.newsId;
        	else s1="";
        	s2 = article.newsId;
            if (s2.equals(s1))
            {                
                showScreen(6);
                slideTo(6,this,1);
            }
            else
            {
            	// Kiem tra dang ky dich vu
            	if (AccountStore.getInstance().isCanWrite() && AccountStore.getInstance().getCount()!=0 && (AccountStore.getInstance().getCount()!=1 || !this.extendAsked)) {
            			if (AccountStore.getInstance().getCount() == 2) {
            				// Chua dang ky gia han
            				showMessage(6, AccountStore.getInstance().getMessage());
            				
            				this.setTitle(Resources.getString("TITLE_EXTEND"));
                    		this.setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_NO"));
            			}
            			else if (AccountStore.getInstance().getCount() == 1) {
            				// Hoi gia han
                    		showMessage(7, AccountStore.getInstance().getMessage());
                    		
                    		this.setTitle(Resources.getString("TITLE_EXTEND"));
                    		this.setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_NO"));
                    		this.extendAsked = true;
            				
            			} else if (AccountStore.getInstance().getCount() == 3) {
            				// Het han thue bao
                    		showMessage(8, AccountStore.getInstance().getMessage());
                    		
                    		this.setTitle(Resources.getString("TITLE_ERROR"));
                    		this.setButtons("", Resources.getString("SFK_EXIT"));
            			}
            	} else {
            		requestContent();
            	}                
            }                               
        }
        // -8 moves forward and -4 back; navigate ignores the key at either end of the list.
        if (keyCode==-4 || keyCode==-8)
        {
            navigate(keyCode==-8);            
        }
        
        
    }
    
    /**
     * Stores the message, wraps it to the screen width less 10 pixels to count its lines, and
     * centres the view vertically when the lines fit. Example: height 320, bar 30, and 5 lines of
     * 20 pixels give contentHeight 100 and top (320-60-100)/2+30 = 110.
     */
    private void showMessage(int mode, String msg) 
    {
    	message = msg;
    	lines = wrapText(message, assets.menuFont, assets.contentFont,getWidth() - 10);
    	
    	this.mode = mode;    	    
    	
    	// Created once with the barred layout; setBounds below adjusts it on every call.
    	if (messageView == null) {
    		messageView = new ScrollingTextView(assets.contentFont,assets.menuFont,0,Layout.barHeight+1,getWidth(),getHeight()-2*Layout.barHeight); 
    	}
    	
    	int contentHeight = (assets.contentFont.textHeight()+ScrollableList.gap)*lines.size();
    	
    	System.out.println("ContentH="+contentHeight);
    	if (drawEnabled) {
    		int top;
    		if (contentHeight < getHeight() - 2*Layout.barHeight) {
    			top = (getHeight() - 2*Layout.barHeight - contentHeight)/2 + Layout.barHeight;
    		} else {
    			top = Layout.barHeight;
    		}
        	messageView.setBounds(0,top,getWidth(), getHeight() - Layout.barHeight - Layout.barHeight);
    	} else {
    		int top;
    		if (contentHeight < getHeight()) {
    			top = (getHeight() - contentHeight)/2;
    		} else {
    			top = 0;
    		}
 
    		messageView.setBounds(0,top,getWidth(),getHeight());
    	}
    	
    	messageView.setText(msg);    	    
	}

    /**
     * Cancels any earlier request and drops the image screen's previous strings before System.gc.
     * It then posts the account id and token to the getcontent URL for this item, and the reply
     * arrives in onResponse.
     */
    private void requestContent()
    {
    	if (loader != null){
    		try {
				loader.cancel();
			} catch (Exception e) {
			}    		
    	}
    	
    	
    	NewsImageScreen screen=(NewsImageScreen)getScreen(6);
    	screen.title = null;
    	screen.body=null;
    	screen.byline=null;
    	System.gc();
    	
        // The loader is one shared instance, so this screen takes over its listener and page count
        // before each request.
        loader=ArticleLoader.instance;        
        loader.setPageCount(1);        
        loader.listener=this;        
        String url;
        Hashtable params;
        url="http://" + AppConfig.httpHost + "/service/index.php/data2/getcontent/"+article.newsId;
    	params=new Hashtable();
        
        params.put("copy_id", AccountStore.getInstance().getAccountId());
        params.put("token", AccountStore.getInstance().getToken());
        loader.request(url,"POST", true, params);
       

    }
    

    public void onPointerPressed(int x, int y)
    {
    	touchX = x;
    	touchY = y;
    }    
    
    public void onPointerDragged(int px, int py) {}

    /**
     * A release on the footer acts as a soft key: left half -32, right half -64. Otherwise the
     * move from the press point counts as a tap under 20 pixels, else as a swipe on its larger
     * axis; press at (100,100) and release at (40,110) give deltaX -60, so -8 moves to the next
     * item.
     */
    public void onPointerReleased(int px, int py)
    {           	
    	
    	if (drawEnabled && py>getHeight()-Layout.barHeight) 
    	{
    		if (px < getWidth()/2)
    		onKey(-32);
    		else onKey(-64);
    		return;
    	}
    	
    	int deltaX = px - touchX;
    	int deltaY = py - touchY;
    	
    	
        if (Math.abs(deltaX)>Math.abs(deltaY))
        {       	
            if (Math.abs(deltaX)<20)
            {                
                onKey(-32);                
            }
            else if (deltaX<0)
                onKey(-8);                
            else if (deltaX>0)
                onKey(-4);            
        }        
        else
        {        	
            if (Math.abs(deltaY)<20)
            {
                onKey(-32);
            }
            else if (deltaY<0) onKey(-2);
            else onKey(-1);
        }
    }
    
    /**
     * Moves articleIndex one step and hands the next item to the other detail screen, index 4 or
     * 5. This screen stays the outgoing side of slideTo while the other shows the new item;
     * forward slides with direction 1, back with -1.
     */
    final void navigate(boolean forward)
    {
    	
        if (forward && articleIndex==articleList.getNews().size()-1) return;
        if (!forward && articleIndex==0) return;
        
        NewsItem next;
        
        if (forward) next=(NewsItem)articleList.getNews().elementAt(++articleIndex);
        else next=(NewsItem)articleList.getNews().elementAt(--articleIndex);        
        System.out.println("Next: "+articleIndex+" "+forward);
        
        //Use the other detail screen
        NewsDetailScreen detailA, detailB, screen;
        int index;        
        
        detailA=(NewsDetailScreen)getScreen(4);
        detailB=(NewsDetailScreen)getScreen(5);        
        
        if (this==detailA) {index=5; screen=detailB;}
        else {index=4; screen=detailA;}
        
        showScreen(index);
        
        screen.articleList=articleList;
        screen.article=next;
        screen.articleIndex=articleIndex;
             
        slideTo(index,this,forward?1:-1);
                
    }
    
    

    /**
     * Called by the loader when the content request ends. A good reply is parsed as XML, and its
     * content text joins the description and date on screen 6; a timeout, a failure or an
     * unreadable reply opens the retry prompt with retryState 0.
     */
    public void onResponse()
    {        
        pendingRepaints=2;
        retryState=-1;
        
        if (!loader.timedOut && !loader.failed)
        {
            if (loader.cancelled)
            {
                loader=null;
                return;
            }
            byte[] reply=loader.getData();
            if (reply!=null && reply.length>0 && reply[0]==50)
            {
                //"2": the copy id is not valid, Exit leaves the application
                loader=null;
                setTitle("Loi");
                setButtons("", "Thoat");
                showMessage(8, Resources.getString("EPR_INVALID"));
                return;
            }
            String text="";
            try
            {
                XmlElement root=XmlParser.parse(new ByteArrayInputStream(loader.getData()),"UTF-8");
                text=root.getChild("content").getText();
            } catch (Throwable e) {
                //An unreadable reply is a failed load: the retry prompt
                loader.failed=true;
                onResponse();
                return;
            }
            
            NewsImageScreen screen=(NewsImageScreen)getScreen(6);
            screen.articleList=articleList;
            screen.article=article;
            screen.articleIndex=articleIndex;
            
            //Keep the body and the loaded text on separate lines
            String separator="";
            // Example: description "abc" and text "def" give "abc\ndef"; a description ending in a
            // newline, text starting with one, or an empty description get no separator.
            if (article.description.length()>0 && article.description.charAt(article.description.length()-1)!='\n' && !text.startsWith("\n"))
                separator="\n";
            
            screen.title=article.title;
            screen.body=article.description+separator+text;
            screen.byline="("+article.date+")";
            
            // Only image index 0 is requested with the article, sized to the screen width less 20
            // and the full height.
            if (article.imageCount>0)
                screen.imageUrl="http://" + AppConfig.httpHost + "/service/index.php/data2/getimage/"+article.newsId+"/"+"0/"+(getWidth()-20)+"/"+getHeight();
            else screen.imageUrl=null;
            
            showScreen(6);
            slideTo(6,this,1);
            loader=null;
            System.gc();
            return;
        }
        
        loader=null;
        // mode -1 marks a plain message page, so only retryState 0 keeps it on screen and routes
        // keys to the retry handling.
        showMessage(-1, Resources.getString("MENU_RETRY"));
        setButtons(Resources.getString("SFK_YES"),Resources.getString("SFK_NO"));
        retryState=0;
    }
    
    /**
     * Handles dialog results: id 1 with choice 1, and a closed dialog with id 0, both reset the
     * account count to 0 and go on to the content; any other closed dialog only restores the
     * buttons.
     */
    public void onEvent(int id, int selectedIndex, Object value)
    {
        if (id==1)
        {
            if (selectedIndex==1)
            {
                AccountStore.getInstance().setCount("0");
                mode=-1;
                requestContent();
                return;
            }
        }
        else if (value==null)
        {
            dialog=null;
            setButtons(Resources.getString("SFK_SELECT"), Resources.getString("SFK_BACK"));
            if (id==0)
            {
                AccountStore.getInstance().setCount("0");
                //Leave the message page, or -16 would send the SMS again
                mode=-1;
                onKey(-16);
            }
        }
    }
    
    /**
     * Passes the pause to an active request and schedules two full repaints for when the screen
     * returns.
     */
    public final void onPause()
    {
        if (loader!=null) loader.onPause();
        pendingRepaints=2;
    }
    
    /**
     * Only resets the text view's content; its bounds are not changed here.
     */
    public final void onSizeChanged(int w, int h)
    {
        if (contentView!=null)
            contentView.setContent(article.title,""+article.description, "("+article.date+")");
    }
    
    /**
     * Arrows appear only when the screen is unrotated and at least 176 pixels wide: the left one
     * when an earlier item exists, the right one when a later item exists.
     */
    public void paintFooter(Painter gfx, int offset)
    {
        if (!drawEnabled) return;
        super.paintFooter(gfx, offset);
        if (GameLoop.getInstance().rotation==0 && getWidth()>=176)
        {
            if (articleIndex>0)
                gfx.drawImage(leftArrow, getWidth()/2-2+offset, getHeight()-Layout.footerHeight/2, Graphics.RIGHT | Graphics.VCENTER);
            if (articleIndex<articleList.getNewsCount()-1)
                gfx.drawImage(rightArrow, getWidth()/2+2+offset, getHeight()-Layout.footerHeight/2, Graphics.LEFT | Graphics.VCENTER);
        }
    }
}
