package com.talsavel.mnews;

import javax.microedition.lcdui.Image;

import com.talsavel.framework.Device;
import com.talsavel.framework.Graphics;
import com.talsavel.framework.ListListener;
import com.talsavel.framework.Strings;

public final class NewsImageScreen extends NewsDetailScreen implements ListListener
{
    private Image image;    
    String imageUrl,title,body,byline;
    private String lastArticleId;
    
    private int imageIndex=0;
    private boolean showingImage=false;
    private int slideOffset=0;
    
    private Image albumIcon;
    private Image closeIcon;
    private Image playIcon;
    
    public NewsImageScreen(AppHost host)
    {
        super(host);        
    }

    public final void onShow()
    {
        showingImage=false;
        imageIndex=0;
        
        setSoftKeys("",Strings.get("SFK_BACK"));
        
        if (article.id.equals(lastArticleId))
        {
            contentView.refresh();
            return;
        }        
        
        if (contentView==null)
        {
            contentView=new NewsTextView(this,shell.ui,shell.textFont);
        }
        
        if (wideLayout) contentView.setBounds(0,Layout.margin,width(),height()-Layout.margin-Layout.margin);
        else contentView.setBounds(0,0,width(),height());
        
        contentView.clear();
        contentView.setContent(title, body,byline);

        image=null;
        if (imageUrl!=null)
        {
            contentView.setImages(shell.loadingImage);                    
            loader=Downloader.shared;
            loader.listener=this;          
            loader.setMode(1);            
            loader.fetch(imageUrl,"POST" ,false,false);
        }
        else contentView.setImages(null);
        
        setTitle(articleList.getTitle());        
        renderState=1;
        
        lastArticleId=article.id;
        
        if (width()>=240)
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
    
    public final void cancel()
    {
        if (loader!=null) 
            loader.cancel();
    }
    
    public final void paintContent(Graphics gfx, int y)
    {
        paintHeader(gfx,y);        
        contentView.paint(gfx,y);
    }
    
    public final void paint(Graphics gfx)
    {
        if (pending!=0)
        {
            paintBackground(gfx);            
            return;
        }
        if (renderState<0) return;
        
        if (!showingImage) paintBody(gfx,0,-1);
        else paintBody(gfx,0,0);
        
        
        if (showingImage)
        {
            paintArrows(gfx,0);
            
            gfx.setClip(0,0,width(),height()-3-Layout.smallMargin);            
            if (slideOffset!=0)
            {
                
                gfx.translate(slideOffset, 0);
                renderState=1;
            }
            if (image!=null)
            {
                if (image.getHeight()>height()-Layout.margin-Layout.smallMargin)
                    gfx.drawImage(image,width()/2,3,17);
                else gfx.drawImage(image,width()/2,height()/2,3);
            }
            
            if (loader!=null)
            {
                loader.paint(gfx);
                renderState++;
            }
            
            gfx.translate(-slideOffset, 0);
            slideOffset/=2;
        }
        else
        {
        
        paintFrame(gfx,0);
            
        
        contentView.paint(gfx, 0);
        
        if (contentView.isScrolling2()) renderState++;          
            
            paintArrows(gfx,0);
        }
            
            
        
        renderState--;
        
        
        
    }
    
    public final void handleKey(int keyCode)
    {
        if (pending!=0) return;        
        
        //Reset all
        if (keyCode==-1048576)
        {
            relayout();
            renderState=1;
            return;
        }
               
        renderState=1;
        
        //Toggle fullscreen
        if (keyCode==-2097152)
        {
            toggleFullscreen();
            return;
        }
        
        if (showingImage)
        {
            if (keyCode==-256 || keyCode==-64)
            {
                if (loader!=null)
                {
                	loader.handleKey(keyCode);
                }
                else
                {
	                showingImage=false;
	                imageIndex=0;
	                setTitle(articleList.getTitle());
	                setSoftKeys("",Strings.get("SFK_BACK"));                }                
            }
            if (keyCode==-32 || keyCode==-16)
            {
                if (imageIndex<article.imageCount-1)
                {
                    showingImage=true;
                    imageIndex++;
                    
                    imageUrl="http://203.0.113.10/service/index.php/data2/getimage/" + article.id + "/" + imageIndex + "/" + (width()-6) +"/"+height();
			        System.out.println("Deltail getmore Img: "+imageUrl);	
                    loader=Downloader.shared;                    
                    loader.listener=this;
            		loader.setMode(1);            		
            		loader.fetch(imageUrl, "POST",false,false);
                }
            }
        }
        else
        {
            contentView.handleKey(keyCode);
            
            if (keyCode==-256 || keyCode==-64)
            {
                releaseScreen(2);
                openScreen(2,this,-1);
                
                //Update selected item            
                ChannelScreen rootScreen=(ChannelScreen)getScreen(2);
                rootScreen.selectedIndex=articleIndex;
            }
            else if (keyCode==-32 || keyCode==-16)
            {
                if (imageIndex<article.imageCount-1) 
                if (width()>=240)
                {
                	showingImage=true;
                	imageIndex=1;
                
                	imageUrl="http://203.0.113.10/service/index.php/data2/getimage/" + article.id + "/" + imageIndex + "/" + (width()-6) +"/"+height();
                	loader=Downloader.shared;                    
                	loader.listener=this;
                	loader.setMode(1);                 		        		
                	loader.fetch(imageUrl, "POST",false,false);                    
                }
            }
        }
        if ((keyCode==-4 || keyCode==-8) && !showingImage)
        {
            navigate(keyCode==-8);            
        }             
    }
    
    private int touchX, touchY;
    private boolean dragged;
    
    public final void setPointerOrigin(int x, int y) {touchX=x;touchY=y;}    
    
    public final void onPointerDragged(int px, int py) {
    	if (!dragged) {
    		 dragged = true;
    	}
    }
    
    public final void onPointerReleased(int px, int py) 
    {
    	dragged=false;
        if (wideLayout && py>height()-Layout.margin) 
        {
        	if (px < width()/2)
        		handleKey(-32);
        	else handleKey(-64);
        	return;
        }
        int deltaX = px - touchX;
    	int deltaY = py - touchY;
    	    	
        if (Math.abs(deltaX)>Math.abs(deltaY))
        {       	
            if (Math.abs(deltaX)<20)
            {                
                handleKey(-32);                
            }
            else if (deltaX<0)
                handleKey(-8);                
            else if (deltaX>0)
                handleKey(-4);            
        }        
        else
        {        	
            if (Math.abs(deltaY)<20)
            {
                handleKey(-32);
            }
            else if (deltaY<0) handleKey(-2);
            else handleKey(-1);
        }
    }
    
    
    public final void onResponse()
    {
        if (loader==null) return;
        
        if (loader.busy || loader.failed || loader.finished)
        {
            if (showingImage) imageIndex--;
        }
        
        else
        {
            renderState=2;
            try{
                byte[] bytes=loader.getData();
                image=Image.createImage(bytes, 0, bytes.length);
                
            } catch (Throwable xx) {}
        
            if (image!=null)
            {                
                if (!showingImage)
                    contentView.setImages(image);
                else
                {
                    slideOffset=height();
                    setSoftKeys("","");
                }
                
           }
        }
        loader=null;
    }
    
    public final void onDialogResult(int id,int selectedIndex,Object value) {}
    
    public final void onActivate(boolean updateContent)
    {
        body=null;
        title=null;
        Device.instance().vibrate(50);
    }
    
    public final void paintArrows(Graphics g, int y)
    {
        if (!wideLayout) return;
        if (width()<240)
        {
            super.paintArrows(g,y);
            return;
        }
        
        g.setClip(0,0,width(),height());
        if (showingImage)
        {
            int tx;
            final int lc=width()/shell.tileImage.getWidth();
            final int lx=width()-lc*shell.tileImage.getWidth();
            
            g.setClip(0,height()-Layout.margin,width(),Layout.margin);
            for (tx=0;tx<lc;tx++)
            {
                g.drawImage(shell.tileImage,y+tx*shell.tileImage.getWidth(),height()-Layout.smallMargin,20);
            }
                        
            if (lx!=0) g.drawImage(shell.tileImage,y+tx*shell.tileImage.getWidth(),height()-Layout.smallMargin,20);
            
            
            if (imageIndex<article.imageCount-1)
                g.drawImage(playIcon,4,height()-4,36);
            
            shell.textPainter.drawText(g, (imageIndex+1)+"/"+article.imageCount, width()/2, height()-Layout.smallMargin/2,3);
            g.drawImage(closeIcon,width()-4+y,height()-Layout.smallMargin/2,10);
        }
        else
        {
            super.paintArrows(g, y);
            if (article.imageCount>1 && Device.instance().orientation==0)
                g.drawImage(albumIcon,4,height()-4+y,36);
        }
    }   
}
