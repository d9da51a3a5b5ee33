/*
 * Shows a fetched article's full text with its first image inline and, on screens at least 240
 * pixels wide, a picture viewer that steps through the remaining images one request at a time.
 * NewsDetailScreen fills title, body, byline and imageUrl before sliding here. onEnter rebuilds
 * the text view from them unless the same newsId is already loaded, then requests the image
 * through the shared ArticleLoader with this screen as listener. onResponse decodes the reply into
 * an Image and either places it in the text or shows it full-screen with a slide-in. showingImage
 * selects which view paint, onKey and paintFooter serve.
 */
package com.talsavel.mnews;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.talsavel.framework.GameLoop;
import com.talsavel.framework.Painter;
import com.talsavel.framework.SelectionListener;
import com.talsavel.framework.Resources;

import unnamed.AppConfig;

public final class NewsImageScreen extends NewsDetailScreen implements SelectionListener
{
    private Image image;    
    /**
     * Set by NewsDetailScreen before this screen is entered; onFocusChanged clears title and body.
     */
    String imageUrl,title,body,byline;
    /**
     * newsId of the content already in the text view; entering again for the same item keeps it
     * and only resets the view.
     */
    private String lastArticleId;
    
    /**
     * Picture shown in the viewer; 0 is the inline image, so the viewer starts at 1.
     */
    private int imageIndex=0;
    private boolean showingImage=false;
    /**
     * Horizontal shift of a newly arrived picture, set to the screen height and halved each frame
     * until 0; 320 goes 160, 80, 40 and on down to 1, then 0.
     */
    private int slideOffset=0;
    
    private Image albumIcon;
    private Image closeIcon;
    private Image playIcon;
    
    public NewsImageScreen(Assets host)
    {
        super(host);        
    }

    public final void onEnter()
    {
        // Each entry starts on the text view with the inline image.
        showingImage=false;
        imageIndex=0;
        
        setButtons("",Resources.getString("SFK_BACK"));
        
        if (article.newsId.equals(lastArticleId))
        {
            // Same item as last time: the loaded text and image stay and only the view is reset.
            contentView.reset();
            return;
        }        
        
        if (contentView==null)
        {
            contentView=new NewsTextView(this,assets.contentFont,assets.menuFont);
        }
        
        if (drawEnabled) contentView.setBounds(0,Layout.barHeight,getWidth(),getHeight()-Layout.barHeight-Layout.barHeight);
        else contentView.setBounds(0,0,getWidth(),getHeight());
        
        contentView.clear();
        contentView.setContent(title, body,byline);

        image=null;
        if (imageUrl!=null)
        {
            // The waiting image stands in until onResponse supplies the decoded one.
            contentView.setImages(assets.waitingImage);                    
            loader=ArticleLoader.instance;
            loader.listener=this;          
            loader.setPageCount(1);            
            loader.request(imageUrl,"POST" ,false,false);
        }
        else contentView.setImages(null);
        
        setTitle(articleList.getCatalogName());        
        pendingRepaints=1;
        
        lastArticleId=article.newsId;
        
        // Viewer icons are loaded only on screens wide enough to offer the viewer; load errors are
        // ignored.
        if (getWidth()>=240)
        {
	        try
	        {
	        albumIcon=Image.createImage("/icon/album.png");    
	        closeIcon=Image.createImage("/icon/close.png");
	        playIcon=Image.createImage("/icon/play.png");
	        } catch (Exception e)
	        {
	            
	        }
        }
    }
    
    public final void update()
    {
        ArticleLoader loader=this.loader; //the network thread may clear the field meanwhile
        if (loader!=null) 
            loader.tick();
    }
    
    public final void paintContent(Painter gfx, int xOffset)
    {
        paintBars(gfx,xOffset);        
        contentView.paint(gfx,xOffset);
    }
    
    public final void paint(Painter gfx)
    {
        ArticleLoader loader=this.loader; //the network thread may clear the field meanwhile
        if (scrollOffset!=0)
        {
            paintScrolling(gfx);            
            return;
        }
        if (pendingRepaints<0) return;
        
        if (!showingImage) paintFill(gfx,0,-1);
        else paintFill(gfx,0,0);
        
        
        if (showingImage)
        {
            paintFooter(gfx,0);
            
            // Pictures are clipped to end 3 pixels above the footer.
            gfx.setClip(0,0,getWidth(),getHeight()-3-Layout.footerHeight);            
            if (slideOffset!=0)
            {
                
                gfx.translate(slideOffset, 0);
                pendingRepaints=1;
            }
            if (image!=null)
            {
                // A picture taller than the space between the bars is drawn from the top; a
                // shorter one is centred on the screen.
                if (image.getHeight()>getHeight()-Layout.barHeight-Layout.footerHeight)
                    gfx.drawImage(image,getWidth()/2,3,Graphics.HCENTER | Graphics.TOP);
                else gfx.drawImage(image,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
            }
            
            if (loader!=null)
            {
                loader.paint(gfx);
                // While a picture loads, the overlay keeps every frame repainting.
                pendingRepaints++;
            }
            
            gfx.translate(-slideOffset, 0);
            // Halving the offset, with pendingRepaints set to 1 above, animates the slide until
            // the offset reaches 0.
            slideOffset/=2;
        }
        else
        {
        
        paintHeader(gfx,0);
            
        
        contentView.paint(gfx, 0);
        
        if (contentView.isPageScrolling()) pendingRepaints++;          
            
            paintFooter(gfx,0);
        }
            
            
        
        pendingRepaints--;
        
        
        
    }
    
    public final void onKey(int keyCode)
    {
        if (scrollOffset!=0) return;        
        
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
        
        // In the viewer, Back goes to an outstanding load or else returns to the text view; the
        // confirm keys request the next picture while one remains.
        if (showingImage)
        {
            if (keyCode==-256 || keyCode==-64)
            {
                if (loader!=null)
                {
                	loader.onAction(keyCode);
                }
                else
                {
	                showingImage=false;
	                imageIndex=0;
	                setTitle(articleList.getCatalogName());
	                setButtons("",Resources.getString("SFK_BACK"));                }                
            }
            if (keyCode==-32 || keyCode==-16)
            {
                // With imageCount 3 and imageIndex 1 the key loads index 2; at index 2 it does
                // nothing.
                if (imageIndex<article.imageCount-1)
                {
                    showingImage=true;
                    imageIndex++;
                    
                    // The URL carries the newsId, the picture index, the screen width less 6 and
                    // the height.
                    imageUrl="http://" + AppConfig.httpHost + "/service/index.php/data2/getimage/" + article.newsId + "/" + imageIndex + "/" + (getWidth()-6) +"/"+getHeight();
			        System.out.println("Deltail getmore Img: "+imageUrl);	
                    loader=ArticleLoader.instance;                    
                    loader.listener=this;
            		loader.setPageCount(1);            		
            		loader.request(imageUrl, "POST",false,false);
                }
            }
        }
        else
        {
            contentView.handleKey(keyCode);
            
            if (keyCode==-256 || keyCode==-64)
            {
                showScreen(2);
                slideTo(2,this,-1);
                
                //Update selected item            
                ChannelScreen rootScreen=(ChannelScreen)getScreen(2);
                rootScreen.selectedIndex=articleIndex;
            }
            else if (keyCode==-32 || keyCode==-16)
            {
                // From the text view the confirm keys open the viewer at picture 1, only when the
                // article has more than one image and the screen is at least 240 pixels wide.
                if (imageIndex<article.imageCount-1) 
                if (getWidth()>=240)
                {
                	showingImage=true;
                	imageIndex=1;
                
                	imageUrl="http://" + AppConfig.httpHost + "/service/index.php/data2/getimage/" + article.newsId + "/" + imageIndex + "/" + (getWidth()-6) +"/"+getHeight();
                	loader=ArticleLoader.instance;                    
                	loader.listener=this;
                	loader.setPageCount(1);                 		        		
                	loader.request(imageUrl, "POST",false,false);                    
                }
            }
        }
        // Moving between items works only from the text view.
        if ((keyCode==-4 || keyCode==-8) && !showingImage)
        {
            navigate(keyCode==-8);            
        }             
    }
    
    private int touchX, touchY;
    private boolean dragged;
    
    public final void onPointerPressed(int x, int y) {touchX=x;touchY=y;}    
    
    public final void onPointerDragged(int px, int py) {
    	if (!dragged) {
    		 dragged = true;
    	}
    }
    
    /**
     * Same gesture mapping as in NewsDetailScreen: footer taps act as soft keys, and moves of 20
     * pixels or more become swipe keys.
     */
    public final void onPointerReleased(int px, int py) 
    {
    	dragged=false;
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
     * A failed, timed-out or cancelled load in the viewer steps imageIndex back so it names the
     * picture still shown. A decoded picture goes into the text view, or into the viewer with a
     * slide-in and empty soft keys.
     */
    public final void onResponse()
    {
        // A response arriving after the request was cleared is ignored.
        if (loader==null) return;
        
        if (loader.timedOut || loader.failed || loader.cancelled)
        {
            if (showingImage) imageIndex--;
        }
        
        else
        {
            pendingRepaints=2;
            try{
                byte[] bytes=loader.getData();
                image=Image.createImage(bytes, 0, bytes.length);
                
            } catch (Throwable t) {
                //Not an image: stay on the picture shown, as when the load fails
                if (showingImage) imageIndex--;
                loader=null;
                return;
            }
        
            if (image!=null)
            {                
                if (!showingImage)
                    contentView.setImages(image);
                else
                {
                    slideOffset=getHeight();
                    setButtons("","");
                }
                
           }
        }
        loader=null;
    }
    
    public final void onEvent(int id,int selectedIndex,Object value) {}
    
    /**
     * Drops title and body; onEnter reads them again only for a different newsId.
     */
    public final void onFocusChanged(boolean gained)
    {
        body=null;
        title=null;
        GameLoop.getInstance().setFrameDelay(50);
    }
    
    /**
     * Below 240 pixels the footer with item arrows is used. In the viewer the bar image is tiled
     * across the footer, with one extra tile for any remainder: width 240 and tile 50 give 4 tiles
     * plus one at x 200. The play icon shows when another picture remains, and the counter reads
     * imageIndex+1 over imageCount, such as 2/3.
     */
    public final void paintFooter(Painter g, int xOffset)
    {
        if (!drawEnabled) return;
        if (getWidth()<240)
        {
            super.paintFooter(g,xOffset);
            return;
        }
        
        g.setClip(0,0,getWidth(),getHeight());
        if (showingImage)
        {
            int tile;
            final int tileCount=getWidth()/assets.bar.getWidth();
            final int remainder=getWidth()-tileCount*assets.bar.getWidth();
            
            g.setClip(0,getHeight()-Layout.barHeight,getWidth(),Layout.barHeight);
            for (tile=0;tile<tileCount;tile++)
            {
                g.drawImage(assets.bar,xOffset+tile*assets.bar.getWidth(),getHeight()-Layout.footerHeight,Graphics.TOP | Graphics.LEFT);
            }
                        
            if (remainder!=0) g.drawImage(assets.bar,xOffset+tile*assets.bar.getWidth(),getHeight()-Layout.footerHeight,Graphics.TOP | Graphics.LEFT);
            
            
            if (imageIndex<article.imageCount-1)
                g.drawImage(playIcon,4,getHeight()-4,Graphics.LEFT | Graphics.BOTTOM);
            
            assets.titleFont.drawTextAligned(g, (imageIndex+1)+"/"+article.imageCount, getWidth()/2, getHeight()-Layout.footerHeight/2,Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(closeIcon,getWidth()-4+xOffset,getHeight()-Layout.footerHeight/2,Graphics.RIGHT | Graphics.VCENTER);
        }
        else
        {
            super.paintFooter(g, xOffset);
            // The album icon marks an item with more than one image, only in the unrotated layout.
            if (article.imageCount>1 && GameLoop.getInstance().rotation==0)
                g.drawImage(albumIcon,4,getHeight()-4+xOffset,Graphics.LEFT | Graphics.BOTTOM);
        }
    }   
}
